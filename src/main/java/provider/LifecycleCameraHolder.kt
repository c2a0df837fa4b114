package provider

import android.content.Context
import camera.CameraRuntime
import camera.CloseableResource
import concurrent.PendingResult

/** The process-wide camera provider: its runtime, context and the cameras bound through it. */
class LifecycleCameraHolder {
    val lock = Any()
    var runtime: CameraRuntime? = null
    var context: Context? = null
    var initFuture: PendingResult? = null
    var shutdownFuture: PendingResult? = null
    val cameraMap = HashMap<Any, CloseableResource>()
    val cameraSet = HashSet<Any>()

    fun update(runtime: CameraRuntime?, context: Context?) {
        this.runtime = runtime
        this.context = context
    }
}
