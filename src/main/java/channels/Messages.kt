package channels

import app.resources.ResourceHolder
import java.nio.ByteBuffer

fun interface ReplyCallback {
    fun reply(reply: Any?)
}

/** Receives the decoded messages of a channel and answers each through reply. */
fun interface MessageHandler {
    fun onMessage(message: Any?, reply: ReplyCallback)
}

/** Kind 0: decodes a reply with the holder's codec (third) for callback. */
class ReplyAdapter(private val kind: Int, private val holder: ResourceHolder, private val callback: ReplyCallback) : BinaryReply {
    override fun reply(reply: ByteBuffer?) {
        when (kind) {
            0 -> callback.reply((holder.third as Codec).decode(reply))
        }
    }
}
