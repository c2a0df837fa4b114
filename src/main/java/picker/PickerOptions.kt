package picker

/** maxItems is the requested largest number of picked images, null when none was asked for. */
class PickerOptions(@JvmField val maxItems: Long?)
