// Stand-in for the Flutter engine's native bridge: only its log call, written to the Android log.
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
    @JvmStatic
    fun a(message: String) {
        Log.i("FlutterJNI", message)
    }
}
