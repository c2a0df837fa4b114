package embedding

/** The reply side of a method call; exactly one of these is called, once. */
interface ChannelReply {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
