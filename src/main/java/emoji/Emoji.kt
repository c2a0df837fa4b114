package emoji

import app.resources.ResourceHolder
import fontmeta.CmapTable

/** Entry index of the metadata list (field 6) of the holder's table (first). */
class EmojiEntry(private val holder: ResourceHolder, private val index: Int) {
    fun metadataItem(): CmapTable {
        val table = holder.first as CmapTable
        val element = table.vector(6) + 4 + index * 4
        return CmapTable(table.buffer, element + table.buffer.getInt(element))
    }

    /** The i-th code point of the entry's sequence (field 16). */
    fun codepointAt(i: Int) = metadataItem().let { it.buffer.getInt(it.vector(16) + 4 + i * 4) }
}

/** A node of the lookup tree, keyed by code point; entry is set where a sequence ends. */
class MetadataNode(capacity: Int) {
    val children = HashMap<Int, MetadataNode>(capacity)
    var entry: EmojiEntry? = null
        private set

    /** Files entry under its code points start..end. */
    fun put(entry: EmojiEntry, start: Int, end: Int) {
        var node = this
        for (i in start..end) node = node.children.getOrPut(entry.codepointAt(i)) { MetadataNode(1) }
        node.entry = entry
    }
}
