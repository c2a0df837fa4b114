package systemchannels

import android.window.BackEvent

object BackEventArgs {
    /** The event as the back gesture channel sends it. */
    @JvmStatic
    fun toMap(event: BackEvent): Map<String, Any?> = mapOf(
        "touchOffset" to listOf(event.touchX, event.touchY), "progress" to event.progress, "swipeEdge" to event.swipeEdge,
    )
}
