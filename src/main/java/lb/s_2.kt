package lb

/**
 * Marks a lazy value that is not computed yet.
 */
internal object s_2 {
    val a: Any = Any()
}
