package alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.fantasia.fantasia_staff.OrderAlertService

/** Starts and stops the order alert service. */
object OrderAlertControl {
    const val CHANNEL = "order_alerts"

    /** Creates the notification channel that the service and its alerts post on. */
    @JvmStatic
    fun prepare(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL, "Order alerts", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    @JvmStatic
    fun start(context: Context, userId: Long) {
        val intent = Intent(context, OrderAlertService::class.java).putExtra("user_id", userId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    @JvmStatic
    fun stop(context: Context) {
        context.stopService(Intent(context, OrderAlertService::class.java))
        context.getSharedPreferences("fantasia_order_alert_service", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
    }
}
