package app.resources

import android.graphics.Rect
import android.util.Size

/** One requested output of a surface node; equal only to itself, so each config gets its own edge. */
class OutputConfig(
    val target: Int, val format: Int, val size: Size, val cropRect: Rect, val rotation: Int, val mirroring: Boolean,
) {
    override fun toString() =
        "OutputConfig{target=$target, format=$format, size=$size, cropRect=$cropRect, rotation=$rotation, mirroring=$mirroring}"
}
