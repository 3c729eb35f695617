/*
 * Exercises the lb helpers on the plain JVM. Each test pins down one behaviour other code relies
 * on: a lazy initializer that retries after it throws, a result wrapper that holds either a value
 * or a throwable, versions compared part by part, and how pairs and throwables print.
 */
package lb

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class LbTest {

    @Test
    fun lazyComputesOnceRetriesAfterAThrowAndSerializesAsItsValue() {
        var calls = 0
        val lazy = createLazy {
            // calls counts initializer runs: run 1 throws, run 2 returns "v2", and later reads
            // must reuse that value.
            calls++
            if (calls == 1) throw IllegalStateException("first")
            "v$calls"
        }
        // Before the first successful read, toString shows a fixed message instead of a value.
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        try {
            lazy.value
            fail()
        } catch (e: IllegalStateException) {
        }
        assertEquals("v2", lazy.value)
        assertEquals("v2", lazy.value)
        // calls is 2 after two successful reads because the failed first run counted and the
        // second read did not recompute.
        assertEquals(2, calls)

        val bytes = ByteArrayOutputStream()
        // The copy read back after serialization must still give "v2".
        ObjectOutputStream(bytes).use { it.writeObject(lazy) }
        @Suppress("UNCHECKED_CAST")
        val read = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject() as Lazy<String>
        assertEquals("v2", read.value)
    }

    @Test
    fun outcomeTellsSuccessFromFailure() {
        val success = Outcome<String>("ok")
        assertTrue(success.isSuccess)
        assertNull(success.exceptionOrNull())
        // throwOnFailure on a plain value returns without throwing.
        throwOnFailure(success.value)

        val error = IllegalStateException("broken")
        // failure(error) wraps the throwable so that Outcome reports a failure. throwOnFailure
        // then rethrows that same instance, not a copy.
        val failure = Outcome<String>(failure(error))
        assertTrue(failure.isFailure)
        assertSame(error, failure.exceptionOrNull())
        try {
            throwOnFailure(failure.value)
            fail()
        } catch (e: IllegalStateException) {
            assertSame(error, e)
        }
    }

    @Test
    fun versionsOrderByPartsAndCheckTheirRange() {
        // Parts compare as numbers, so 1.2.3 < 1.10.0, even though "1.2.3" sorts after "1.10.0" as
        // text.
        assertTrue(Version(1, 2, 3) < Version(1, 10, 0))
        // 1.255.255 is valid, so 255 is accepted in each part; 256 is rejected below.
        assertTrue(Version(2, 0, 0) > Version(1, 255, 255))
        assertEquals(Version(1, 0, 0), Version.initial)
        assertEquals(Version(1, 0, 0).hashCode(), Version.initial.hashCode())
        // equals is false for a String with the same text.
        assertFalse(Version(1, 0, 0).equals("1.0.0"))
        assertEquals("1.2.3", Version(1, 2, 3).toString())
        try {
            Version(1, 256, 0)
            fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("Version components are out of range: 1.256.0", e.message)
        }
    }

    @Test
    fun pairAndThrowablesPrint() {
        assertEquals("(1, x)", Pair(1, "x").toString())

        val cause = IllegalStateException("outer")
        val other = InternalFailure("inner")
        // Adding the throwable to itself is ignored, so only other ends up among the suppressed.
        cause.addSuppressedException(other)
        cause.addSuppressedException(cause)
        assertEquals(listOf<Throwable>(other), cause.suppressed.toList())

        val trace = cause.stackTraceString()
        // stackTraceString starts with the class and message and lists each suppressed throwable
        // after a "Suppressed: " prefix.
        assertTrue(trace.startsWith("java.lang.IllegalStateException: outer"))
        assertTrue(trace.contains("Suppressed: lb.InternalFailure: inner"))
    }
}
