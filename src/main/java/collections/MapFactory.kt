package collections

import tuples.KeyValue

object MapFactory {
    /** The entries as a map, in the given order. */
    @JvmStatic
    fun fromEntries(vararg entries: KeyValue): Map<String, Any?> = entries.associate { it.key to it.value }
}
