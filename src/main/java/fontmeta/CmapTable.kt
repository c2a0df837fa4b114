package fontmeta

import java.nio.ByteBuffer

/** A flatbuffer table at position in a little-endian buffer. */
class CmapTable(val buffer: ByteBuffer, val position: Int) {
    /** The field's offset from position, or 0 when the field is absent. */
    fun offsetOf(vtableOffset: Int): Int {
        val vtable = position - buffer.getInt(position)
        return if (vtableOffset < buffer.getShort(vtable)) buffer.getShort(vtable + vtableOffset).toInt() else 0
    }

    /** Where the field's vector starts (its length), or 0 when the field is absent. */
    fun vector(vtableOffset: Int): Int {
        val offset = offsetOf(vtableOffset)
        if (offset == 0) return 0
        val ref = position + offset
        return ref + buffer.getInt(ref)
    }
}
