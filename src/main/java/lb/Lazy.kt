/*
 * Declares only the read side of a lazy value, covariant in T.
 */
package lb

/**
 * A value computed on first access and kept from then on.
 */
public interface Lazy<out T> {
    public val value: T
}
