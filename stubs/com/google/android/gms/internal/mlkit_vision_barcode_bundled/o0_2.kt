// Stand-in for the ML Kit barcode library's null-argument check.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled

object o0_2 {
    @JvmStatic
    fun r(message: String): Nothing = throw NullPointerException(message)
}
