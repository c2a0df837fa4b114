package launch

import android.content.Intent

/** The order that the app was opened for: order_id and kind, as the launching intent gave them. */
class LaunchInfo(intent: Intent) : LinkedHashMap<String, Any?>() {
    init {
        put("order_id", intent.getIntExtra("order_id", 0))
        put("kind", intent.getStringExtra("kind"))
    }
}
