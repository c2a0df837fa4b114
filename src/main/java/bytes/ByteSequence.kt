package bytes

/** Immutable bytes compared by content. */
class ByteSequence private constructor(private val bytes: ByteArray) {
    val data: ByteArray get() = bytes.copyOf()

    override fun equals(other: Any?) = other is ByteSequence && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    companion object {
        @JvmStatic
        fun copyOf(bytes: ByteArray) = ByteSequence(bytes.copyOf())
    }
}
