package compat

/** A value of the kind given: 25 holds a camera's dynamic ranges. */
class CompatHolder(@JvmField val value: Any?, @JvmField val kind: Int)
