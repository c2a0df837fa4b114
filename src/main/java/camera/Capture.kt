package camera

import android.os.Handler
import core.CaptureException
import embedding.OutputMap

/** Where a capture listener is called back. */
class CaptureHost(val handler: Handler)

interface CaptureListener {
    val host: CaptureHost

    fun onCaptureError(message: String)
}

fun interface CaptureResultCallback {
    fun error(error: Throwable)
}

object ResultReporter {
    @JvmStatic
    fun reportError(error: CaptureException, callback: CaptureResultCallback) = callback.error(error)
}

/** Kind 2: hands the message (arg) to the capture listener (target). */
class CameraRunnable(private val kind: Int, private val target: Any?, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            2 -> (target as CaptureListener).onCaptureError(arg as String)
        }
    }
}

/** Kind 6: closes every output edge of the map (target). */
class CameraTask(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            6 -> (target as OutputMap).values.forEach { it.close() }
        }
    }
}
