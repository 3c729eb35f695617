/*
 * Version made of three parts in 0..255, packed into one Int that drives comparison, equality and
 * hashing.
 */
package lb

public class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {
    private val packed: Int = pack(major, minor, patch)

    private fun pack(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) { "Version components are out of range: $major.$minor.$patch" }
        // Each part gets eight bits, e.g. 1.2.3 packs to 65536 + 512 + 3 = 66051; a part out of
        // range throws IllegalArgumentException.
        return (major shl 16) + (minor shl 8) + patch
    }

    /**
     * Packed values never exceed 16_777_215, so this subtraction cannot overflow.
     */
    override fun compareTo(other: Version): Int = packed - other.packed

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherVersion = other as? Version ?: return false
        return packed == otherVersion.packed
    }

    override fun hashCode(): Int = packed

    override fun toString(): String = "$major.$minor.$patch"
    companion object {
        @JvmField
        val initial: Version = InitialVersionValue.get()
    }
}
