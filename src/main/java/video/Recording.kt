package video

import java.io.File

enum class AudioState { ENABLED, DISABLED }

/** One recording into file; onFinish learns the end code (0 when fine) and its cause. */
class RecordingState(@JvmField val file: File, private val onFinish: (Int, Throwable?) -> Unit) {
    @JvmField
    var aborted = false

    fun finish(code: Int, error: Throwable?) = onFinish(code, error)
}
