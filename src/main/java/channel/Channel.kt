package channel

import embedding.ChannelReply

/** One decoded method call: its name and its arguments. */
class ChannelCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The named argument, or null when it is absent. */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}

fun interface ChannelCallHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelCallResult)
}

/** The answer to one method call. */
interface ChannelCallResult : ChannelReply
