/*
 * Static size, rectangle and matrix helpers for camera transforms. rectToRect maps src onto a 2×2
 * square centred on the origin, rotates and optionally mirrors it there, and then scales and moves
 * it onto dst.
 */
package transform

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size

object MatrixUtils {
    @JvmStatic
    fun sizeToRect(size: Size) = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat())

    /** Maps src onto dst, turned clockwise by rotationDegrees and then mirrored left to right. */
    @JvmStatic
    fun rectToRect(src: RectF, dst: RectF, rotationDegrees: Int, mirroring: Boolean) = Matrix().apply {
        // Example: src is 100×50 at the origin, dst is 50×100 and the rotation is 90°. The top
        // left (0,0) goes to (-1,-1), then rotates to (1,-1), then lands on dst's top right
        // (50,0).
        setTranslate(-src.centerX(), -src.centerY())
        postScale(2 / src.width(), 2 / src.height())
        postRotate(rotationDegrees.toFloat())
        if (mirroring) postScale(-1f, 1f)
        postScale(dst.width() / 2, dst.height() / 2)
        postTranslate(dst.centerX(), dst.centerY())
    }

    @JvmStatic
    fun rectSize(rect: Rect) = Size(rect.width(), rect.height())

    @JvmStatic
    fun rotateSize(rotationDegrees: Int, size: Size) = if (rotationDegrees % 180 != 0) Size(size.height, size.width) else size

    @JvmStatic
    fun sameSize(a: Size, b: Size) = a.width == b.width && a.height == b.height
}
