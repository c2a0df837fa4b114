package camera

import android.media.MediaFormat

/** The format that an encoder puts out. */
class EncoderOutputConfig(@JvmField val mediaFormat: MediaFormat)
