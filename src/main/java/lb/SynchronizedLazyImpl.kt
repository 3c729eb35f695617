/*
 * Computes a value on first access under a lock, caches it in a volatile field and drops the
 * initializer afterwards.
 */
package lb

import java.io.Serializable

internal class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile
    private var _value: Any? = UninitializedValue
    private val lock: Any = lock ?: this
    /**
     * Serializing forces initialization and writes only the computed value.
     */
    private fun writeReplace(): Any = InitializedLazyImpl(value)
    override val value: T
        get() {
            // This fast path takes no lock: any value other than the marker, null included, is
            // returned directly.
            val _v1 = _value
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = _value
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If this throws, _value keeps the marker and the initializer is kept, so the
                    // next access retries.
                    val typedValue = initializer!!()
                    _value = typedValue
                    initializer = null
                    typedValue
                }
            }
        }
    /**
     * Compared with the UninitializedValue marker, not null, so a computed null counts as initialized.
     */
    fun isInitialized(): Boolean = _value !== UninitializedValue
    override fun toString(): String =
        if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
