/*
 * Guards a LinkedHashMap with the map's own lock, so puts and reads from several threads never
 * interleave. The class is open so subclasses can build on putValue.
 */
package params

/**
 * Keeps values by key in the order they were first put; a key put again takes the new value.
 */
open class InstallParams {
    private val values = LinkedHashMap<String, Any?>()

    fun putValue(key: String, value: Any?) {
        synchronized(values) { values[key] = value }
    }

    /**
     * Values as strings; keys whose value is null are left out, as Volley refuses null form fields.
     */
    fun toStringMap(): HashMap<String, String> = synchronized(values) {
        // A plain HashMap is returned, so the insertion order kept in values is lost here;
        // toString keeps that order.
        val map = HashMap<String, String>()
        for ((key, value) in values) {
            if (value != null) map[key] = value.toString()
        }
        map
    }

    override fun toString(): String = synchronized(values) { values.toString() }
}
