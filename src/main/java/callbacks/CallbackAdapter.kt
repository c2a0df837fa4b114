package callbacks

import app.resources.ResourceHolder
import channels.BinaryHandler
import channels.BinaryReply
import channels.Codec
import channels.MessageHandler
import channels.ReplyCallback
import com.google.android.gms.internal.mlkit_vision_face_bundled.kb
import com.google.common.util.concurrent.FutureCallback
import processing.SurfaceOutput
import processing.SurfaceProcessor
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

/** Kind 9: a channel's message handler, decoding for it. Kind 13: hands a linked output to the node's processor. */
class CallbackAdapter(private val kind: Int, private val holder: Any?, private val target: Any?) :
    BinaryHandler, FutureCallback<Any?> {
    override fun onMessage(message: ByteBuffer?, reply: BinaryReply) {
        when (kind) {
            9 -> {
                val codec = (holder as ResourceHolder).third as Codec
                (target as MessageHandler).onMessage(codec.decode(message), ReplyCallback { reply.reply(codec.encode(it)) })
            }
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            13 -> ((holder as ResourceHolder).second as SurfaceProcessor).onOutput(result as SurfaceOutput)
        }
    }

    override fun onFailure(t: Throwable) {
        when (kind) {
            13 -> if (t !is CancellationException) kb.l("SurfaceProcessorNode", "Failed to link $target", t)
        }
    }
}
