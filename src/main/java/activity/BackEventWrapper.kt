package activity

import android.window.BackEvent
import navigation.BackEventData

class BackEventWrapper(private val event: BackEventData) {
    fun toBackEvent() = BackEvent(event.touchX, event.touchY, event.progress, event.swipeEdge)
}
