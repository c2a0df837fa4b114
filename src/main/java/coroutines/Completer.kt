package coroutines

import camera.CameraRuntime
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** A suspended caller waiting for a future's outcome. */
class Completer(val continuation: Continuation<Any?>)

object Resumer {
    @JvmStatic
    fun resume(value: Any?, completer: Completer) = completer.continuation.resume(value)

    @JvmStatic
    fun fail(t: Throwable, completer: Completer) = completer.continuation.resumeWithException(t)
}

class TaskBlock(private val target: Any?, private val kind: Int) {
    fun attach(completer: concurrent.Completer): Any? = when (kind) {
        10 -> {
            // The runtime's shutdown: release the camera back end, then complete.
            val runtime = target as CameraRuntime
            runtime.backend?.close()
            runtime.backend = null
            completer.set(null)
        }
        else -> null
    }
}
