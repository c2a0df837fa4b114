package core

import android.graphics.Rect
import android.util.Size
import bytes.ByteSequence
import camerabase.CameraHandle

/** errorCode: 1 file save, 2 capture failed, 3 camera closed, 4 invalid camera, else unknown. */
class CaptureException(val errorCode: Int, message: String?, cause: Throwable?) : Exception(message, cause)

data class KeyMaterial(val bytes: ByteSequence)

/** How a processor maps its input to one output: the crop, rotated and mirrored; camera is set when the sensor transform applies. */
data class OutputTransform(
    val inputSize: Size, val cropRect: Rect, val camera: CameraHandle?, val rotationDegrees: Int, val mirroring: Boolean,
)
