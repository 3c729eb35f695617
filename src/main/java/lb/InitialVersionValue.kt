/*
 * Gives a new Version(1, 0, 0) object on every call.
 */
package lb

internal object InitialVersionValue {
    /** The first version, 1.0.0. */
    fun get(): Version = Version(1, 0, 0)
}
