package lb

/**
 * Creates a new [Lazy] that computes its value with [initializer] on first access.
 *
 * If the initialization of a value throws an exception, it will attempt to reinitialize the value at next access.
 *
 * The returned instance uses itself to synchronize on.
 */
public fun <T> createLazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
