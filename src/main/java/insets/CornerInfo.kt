package insets

import android.graphics.Point

/** A rounded display corner; position 0 to 3 is top left, top right, bottom right, bottom left. */
data class CornerInfo(val position: Int, val radius: Int, val center: Point)
