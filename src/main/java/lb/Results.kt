package lb

/**
 * Wraps [exception] in an [Outcome.Failure] marker.
 */
@PublishedApi
internal fun failure(exception: Throwable): Any =
    Outcome.Failure(exception)

/**
 * Throws the wrapped exception if the result is a failure.
 */
@PublishedApi
internal fun throwOnFailure(result: Any?) {
    // Any non-Failure value, including null, passes without throwing.
    if (result is Outcome.Failure) throw result.exception
}
