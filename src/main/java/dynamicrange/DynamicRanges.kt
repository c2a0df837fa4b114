package dynamicrange

import android.hardware.camera2.params.DynamicRangeProfiles
import compat.CompatHolder
import rangetable.RangeTable

/** The dynamic ranges that a camera reports. */
class ProfilesRanges(@JvmField val profiles: DynamicRangeProfiles)

object DefaultRanges {
    /** Without profiles from the camera, only the standard range. */
    @JvmField
    val DEFAULT = CompatHolder(setOf(RangeTable.BY_PROFILE[DynamicRangeProfiles.STANDARD]), 25)
}
