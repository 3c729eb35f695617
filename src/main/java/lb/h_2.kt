package lb

/**
 * A value computed on first access and kept from then on.
 */
public interface h_2<out T> {
    public val value: T
}
