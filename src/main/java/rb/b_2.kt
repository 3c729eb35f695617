package rb

internal class b_2 {
    companion object a {
        /** Adds [exception] to [cause] as suppressed. */
        fun a(cause: Throwable, exception: Throwable) = cause.addSuppressed(exception)
    }
}
