package encoder

import camera.EncoderOutputConfig

class EncodeFailure(message: String?, cause: Throwable?) : Exception(message, cause)

/** What a recorder hears from its encoders. */
interface EncoderListener {
    fun setSurfaceHandle(config: EncoderOutputConfig)

    fun onAudioData(data: EncodedData)

    fun onRecordingStarted(failure: EncodeFailure)

    fun onDetach()
}
