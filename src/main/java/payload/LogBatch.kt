package payload

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.Reader

/** The log requests of one upload; its JSON layout comes from the encoder registered for it. */
class LogBatch(val requests: List<Any?>)

class LogResponse(val delayMillis: Long) {
    companion object {
        /** Reads the whole body; the delay (a number or a quoted one) is 0 when absent. */
        @JvmStatic
        fun parse(reader: Reader): LogResponse = try {
            LogResponse(JSONObject(reader.readText()).optLong("nextRequestMillis"))
        } catch (e: JSONException) {
            throw IOException(e)
        }
    }
}
