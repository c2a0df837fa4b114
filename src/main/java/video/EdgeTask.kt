package video

import app.resources.ResourceHolder
import processing.SurfaceEdge

/** Kind 16: links the output edge of entry again (after the edge was reset). */
class EdgeTask(private val holder: Any?, private val inputEdge: Any?, private val entry: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            16 -> (holder as ResourceHolder).linkOutputEdge(inputEdge as SurfaceEdge, entry as Map.Entry<*, *>)
        }
    }
}

fun interface ErrorConsumer {
    fun accept(error: Throwable)
}
