package channels

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

/** UTF-8 JSON text; null, booleans, numbers, strings, lists and maps with string keys. */
object JsonCodec : Codec {
    override fun encode(message: Any?): ByteBuffer? {
        if (message == null) return null
        val json = JSONObject.wrap(message)
        val text = if (json is String) JSONObject.quote(json) else json.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    override fun decode(message: ByteBuffer?): Any? {
        if (message == null || !message.hasRemaining()) return null
        val bytes = ByteArray(message.remaining())
        message.duplicate().get(bytes)
        return plain(JSONTokener(String(bytes, Charsets.UTF_8)).nextValue())
    }

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}
