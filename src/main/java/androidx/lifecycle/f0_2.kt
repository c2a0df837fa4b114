package androidx.lifecycle

import provider.LifecycleCameraHolder

class f0_2(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // The main-thread part of a camera provider's shutdown: unbind every camera it bound.
            10 -> (target as LifecycleCameraHolder).cameraMap.values.forEach { it.close() }
        }
    }
}
