// Stand-in for the Flutter engine, the host that runs the app's UI: no Dart, no rendering. Its
// messenger is a loopback, so whoever plays the UI side sets handlers and sends calls through it.
package io.flutter.embedding.engine

import camerabase.HandlerQueue
import channels.BinaryHandler
import channels.BinaryReply
import channels.Messenger
import systemchannels.BackGestureChannel
import java.nio.ByteBuffer

class FlutterEngine {
    @JvmField
    val messenger = LoopbackMessenger()

    @JvmField
    val backGestureChannel = BackGestureChannel(messenger)

    /** Hands what is sent on a channel to the handler set for it; with none, the reply is empty. */
    class LoopbackMessenger : Messenger {
        private val handlers = HashMap<String, Pair<BinaryHandler, HandlerQueue?>>()

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
            val (handler, queue) = handlers[channel] ?: return run { callback?.reply(null) }
            val task = Runnable { handler.onMessage(message, callback ?: BinaryReply {}) }
            queue?.execute(task) ?: task.run()
        }

        override fun setHandler(channel: String, handler: BinaryHandler?) = setHandlerOnQueue(channel, handler, null)

        override fun setHandlerOnQueue(channel: String, handler: BinaryHandler?, queue: HandlerQueue?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler to queue
        }
    }
}
