// Stand-ins for helpers of the ML Kit face-detection library that the app's camera code calls:
// preconditions (da), main-thread checks (ie), logging (kb) and the main-thread executor (oe).
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executor

object da {
    @JvmStatic
    fun a(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun b(condition: Boolean) {
        if (!condition) throw IllegalArgumentException()
    }

    @JvmStatic
    fun f(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}

object ie {
    @JvmStatic
    fun a() = da.f("Not in application's main thread", b())

    @JvmStatic
    fun b(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    @JvmStatic
    fun c(task: Runnable) {
        if (b()) task.run() else Handler(Looper.getMainLooper()).post(task)
    }
}

object kb {
    @JvmStatic
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun l(tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }
}

object oe {
    @JvmStatic
    fun d(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
