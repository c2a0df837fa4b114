package encoder

/** Plain copies of the platform's EncoderProfiles and its audio and video profiles. */
data class AudioProfileValue(
    val codec: Int, val mediaType: String, val bitrate: Int, val sampleRate: Int, val channels: Int, val profile: Int,
)

data class VideoProfileValue(
    val codec: Int, val mediaType: String, val bitrate: Int, val frameRate: Int, val width: Int, val height: Int,
    val profile: Int, val bitDepth: Int, val chromaSubsampling: Int, val hdrFormat: Int,
)

data class EncoderProfilesValue(
    val defaultDurationSeconds: Int,
    val recommendedFileFormat: Int,
    val audioProfiles: List<AudioProfileValue>,
    val videoProfiles: List<VideoProfileValue>,
) {
    companion object {
        @JvmStatic
        fun create(
            defaultDurationSeconds: Int, recommendedFileFormat: Int,
            audioProfiles: List<AudioProfileValue>, videoProfiles: List<VideoProfileValue>,
        ) = EncoderProfilesValue(defaultDurationSeconds, recommendedFileFormat, audioProfiles, videoProfiles)
    }
}
