package channels

import channel.ChannelCall
import channel.ChannelCallHandler
import channel.ChannelCallResult
import embedding.ChannelReply

/**
 * Method calls on a named channel, each sent as {method, args}. A reply is [result] on success,
 * [code, message, details] on error, and empty when the method is not implemented.
 */
class MethodChannel(private val messenger: Messenger, private val name: String, private val codec: Codec) {
    fun setMethodCallHandler(handler: ChannelCallHandler?) {
        messenger.setHandler(name, handler?.let {
            BinaryHandler { message, reply ->
                val call = codec.decode(message) as Map<*, *>
                it.onMethodCall(ChannelCall(call["method"] as String, call["args"]), Reply(codec, reply))
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: ChannelReply?) {
        messenger.send(name, codec.encode(mapOf("method" to method, "args" to arguments)), callback?.let {
            BinaryReply { reply ->
                val list = codec.decode(reply) as List<*>?
                when (list?.size) {
                    null -> it.notImplemented()
                    1 -> it.success(list[0])
                    else -> it.error(list[0] as String, list[1] as String?, list[2])
                }
            }
        })
    }

    private class Reply(private val codec: Codec, private val reply: BinaryReply) : ChannelCallResult {
        override fun success(value: Any?) = reply.reply(codec.encode(listOf(value)))

        override fun error(code: String, message: String?, details: Any?) =
            reply.reply(codec.encode(listOf(code, message, details)))

        override fun notImplemented() = reply.reply(null)
    }
}
