package encoder

import android.media.MediaCodec
import java.nio.ByteBuffer

/** One encoded sample. close() hands its buffer back to whoever filled it, once. */
open class EncodedData(
    private val buffer: ByteBuffer,
    @JvmField val bufferInfo: MediaCodec.BufferInfo,
    private val release: Runnable?,
) : AutoCloseable {
    var closed = false
        private set

    fun byteBuffer(): ByteBuffer {
        check(!closed) { "Encoded data is closed" }
        return buffer.duplicate()
    }

    override fun close() {
        if (!closed) {
            closed = true
            release?.run()
        }
    }
}

/** A copy of a sample's bytes and info that stays valid after the original is closed. */
class BufferCopy(src: EncodedData) : EncodedData(
    src.byteBuffer().let { ByteBuffer.allocate(it.remaining()).put(it).flip() as ByteBuffer },
    MediaCodec.BufferInfo().apply { set(0, src.bufferInfo.size, src.bufferInfo.presentationTimeUs, src.bufferInfo.flags) },
    null,
)
