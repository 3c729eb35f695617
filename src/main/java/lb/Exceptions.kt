package lb

import java.io.PrintWriter
import java.io.StringWriter

/** Adds the specified [exception] to the list of exceptions that were suppressed by this exception. */
public fun Throwable.addSuppressedException(exception: Throwable) {
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    if (this !== exception) addSuppressed(exception)
}

/** Returns the stack trace of this throwable as a string. */
public fun Throwable.stackTraceString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    printStackTrace(pw)
    // Flush so everything the PrintWriter buffered reaches the StringWriter before it is read.
    pw.flush()
    return sw.toString()
}
