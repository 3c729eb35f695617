/*
 * A Lazy whose value is fixed at construction; toString prints that value.
 */
package lb

import java.io.Serializable

/**
 * Holds an already computed lazy value; a serialized lazy is written as this.
 */
internal class InitializedLazyImpl<out T>(override val value: T) : Lazy<T>, Serializable {
    override fun toString(): String = value.toString()
}
