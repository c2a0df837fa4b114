package navigation

import app.resources.ResourceHolder

data class BackEventData(val touchX: Float, val touchY: Float, val progress: Float, val swipeEdge: Int)

/** A back gesture has started. */
class StartedEvent(val event: BackEventData)

/** Handles back for target: kind 0 a FlutterHostFragment, kind 2 a FragmentController. */
open class BackHandler(val kind: Int, val target: Any?) {
    var enabled = true
}

/** A source of back events. */
interface BackInput

class BackCallbackEntry(val handler: BackHandler, val priority: Int)

/** Delivers posted events to its observers. */
class EventQueue {
    val observers = ArrayList<(Any) -> Unit>()

    fun post(source: Any?, event: Any) = observers.forEach { it(event) }
}

/** Back navigation shared by its owners: the handlers and inputs, and the gesture in progress (state -1) if any. */
class BackDispatcher {
    var state = 0
    var activeCallback: BackCallbackEntry? = null
    var activeHandler: BackHandler? = null
    val events = EventQueue()
    val handlers = ArrayList<BackCallbackEntry>()
    val inputs = LinkedHashMap<BackInput, Int>()

    fun register(owner: ResourceHolder, handler: Any, priority: Int) {
        if (handler is BackHandler) handlers.add(BackCallbackEntry(handler, priority)) else inputs[handler as BackInput] = priority
    }

    /** The last registered enabled handler of that priority (-1: any). */
    fun findCallback(priority: Int) =
        handlers.lastOrNull { it.handler.enabled && (priority == -1 || it.priority == priority) }
}
