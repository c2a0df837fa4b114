// Stand-ins for more helpers of the ML Kit face-detection library: formatted logging (ac), a
// callback-to-future bridge (qe), a state holder factory (wb) and the video encoder session (xe).
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.util.Log
import atomic.AtomicState
import camera.CloseableResource
import concurrent.Completer
import concurrent.PendingResult
import coroutines.TaskBlock

object ac {
    @JvmStatic
    fun a(tag: String, format: String, arg: Any?) {
        Log.d(tag, String.format(format, arg))
    }
}

object qe {
    /** Hands a new completer to block and returns its future, failed if block throws. */
    @JvmStatic
    fun a(block: TaskBlock): PendingResult {
        val completer = Completer()
        try {
            block.attach(completer)
        } catch (t: Throwable) {
            completer.setException(t)
        }
        return completer
    }
}

object wb {
    @JvmStatic
    fun c(initial: Any?) = AtomicState(initial)
}

/** A video encoder session; released completes once its encoder is let go. */
class xe(var encoder: CloseableResource?) {
    val released = Completer()

    fun b() {
        encoder?.close()
        encoder = null
        released.set(null)
    }
}
