package lb

import java.io.Serializable

/**
 * Holds an already computed lazy value; a serialized lazy is written as this.
 */
internal class d_2<out T>(override val value: T) : h_2<T>, Serializable {
    override fun toString(): String = value.toString()
}
