package range

/** One dynamic range: its name and bit depth. */
data class RangeInfo(val name: String, val bitDepth: Int)
