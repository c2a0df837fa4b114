/*
 * Maps each android DynamicRangeProfiles constant to a RangeInfo holding the profile's name and
 * bit depth. A profile Long reported by camera2 can then be turned into a readable name and depth.
 */
package rangetable

import android.hardware.camera2.params.DynamicRangeProfiles as P
import range.RangeInfo

/**
 * Only the listed profiles are keys, so a lookup of any other Long gets null from the map.
 * STANDARD and the four _8B_ profiles have depth 8, and all others have 10.
 */
object RangeTable {
    /** The RangeInfo of each DynamicRangeProfiles constant, keyed by the Long constant. */
    @JvmField
    val BY_PROFILE: Map<Long, RangeInfo> = mapOf(
        P.STANDARD to RangeInfo("STANDARD", 8),
        P.HLG10 to RangeInfo("HLG10", 10),
        P.HDR10 to RangeInfo("HDR10", 10),
        P.HDR10_PLUS to RangeInfo("HDR10_PLUS", 10),
        P.DOLBY_VISION_10B_HDR_REF to RangeInfo("DOLBY_VISION_10B_HDR_REF", 10),
        P.DOLBY_VISION_10B_HDR_REF_PO to RangeInfo("DOLBY_VISION_10B_HDR_REF_PO", 10),
        P.DOLBY_VISION_10B_HDR_OEM to RangeInfo("DOLBY_VISION_10B_HDR_OEM", 10),
        P.DOLBY_VISION_10B_HDR_OEM_PO to RangeInfo("DOLBY_VISION_10B_HDR_OEM_PO", 10),
        P.DOLBY_VISION_8B_HDR_REF to RangeInfo("DOLBY_VISION_8B_HDR_REF", 8),
        P.DOLBY_VISION_8B_HDR_REF_PO to RangeInfo("DOLBY_VISION_8B_HDR_REF_PO", 8),
        P.DOLBY_VISION_8B_HDR_OEM to RangeInfo("DOLBY_VISION_8B_HDR_OEM", 8),
        P.DOLBY_VISION_8B_HDR_OEM_PO to RangeInfo("DOLBY_VISION_8B_HDR_OEM_PO", 8),
    )
}
