package lb

internal object g_2 {
    /** The first version, 1.0.0. */
    fun a(): Version = Version(1, 0, 0)
}
