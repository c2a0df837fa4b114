package app.platform

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import channels.JsonCodec
import com.fantasia.fantasia_staff.MainActivity
import com.fantasia.fantasia_staff.OrderAlertService
import keystore.AndroidKeyStoreStandIn
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Security

/**
 * Starts the app and plays its UI side. Each line of the file named by -Dcalls (default: the
 * sample beside this class) is `<channel> <method> [json args]`, sent through the engine, or
 * `alert <order_id> <kind>`, delivered to OrderAlertService. Prints each reply and each screen
 * that a line opened.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = launch()
        val calls = System.getProperty("calls")?.let { File(it).readText() } ?: javaClass.getResource("sample.calls")!!.readText()
        for (line in calls.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (first, second, args) = (line.split(" ", limit = 3) + "").take(3)
            if (first == "alert") {
                val shown = shadowOf(alert(second.toInt(), args).getSystemService(NotificationManager::class.java)).getNotification(7001)
                println(shown?.let { "  notification 7001: ${it.extras.getString(Notification.EXTRA_TITLE)}" } ?: "  no notification 7001")
            } else {
                val reply = call(app, first, second, if (args.isEmpty()) null else JSONTokener(args).nextValue())
                println(if (reply == null) "  not implemented" else if (reply.size == 1) "  success: ${reply[0]}" else "  error: $reply")
            }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                println("  opened: action=${it.action} data=${it.data} type=${it.type} flags=0x${Integer.toHexString(it.flags)}")
            }
        }
    }

    companion object {
        fun launch(): MainActivity {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** The decoded reply: [result], [code, message, details], or null for not implemented. */
        fun call(app: MainActivity, channel: String, method: String, args: Any? = null): List<*>? {
            var reply: Any? = "none"
            app.engine.messenger.send(channel, JsonCodec.encode(mapOf("method" to method, "args" to args))) { reply = JsonCodec.decode(it) }
            return reply as List<*>?
        }

        fun alert(orderId: Int, kind: String): OrderAlertService {
            val intent = Intent(OrderAlertService.ACTION_ORDER_ALERT).putExtra("order_id", orderId).putExtra("kind", kind)
            return Robolectric.buildService(OrderAlertService::class.java, intent).create().startCommand(0, 1).get()
        }
    }
}
