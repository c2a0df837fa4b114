package channels

import camerabase.HandlerQueue
import java.nio.ByteBuffer

/** Turns channel messages into bytes and back. */
interface Codec {
    fun encode(message: Any?): ByteBuffer?

    fun decode(message: ByteBuffer?): Any?
}

/** Receives the encoded answer to one message. */
fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

/** Receives the encoded messages sent on one channel. */
fun interface BinaryHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply)
}

/** Carries encoded messages between the app and the UI side, routed by channel name. */
interface Messenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    /** A null handler clears the channel's registration. */
    fun setHandler(channel: String, handler: BinaryHandler?)

    /** Messages for the handler run on the queue; with no queue, at once. */
    fun setHandlerOnQueue(channel: String, handler: BinaryHandler?, queue: HandlerQueue?)
}
