// Stand-ins for the Flutter engine's accessibility string attributes: a kind over a range of a
// label (n_2), and the locale form that adds a language tag (l_2).
package io.flutter.view

enum class AttributeKind { SPELLOUT, LOCALE }

open class n_2(@JvmField var a: Int, @JvmField var b: Int, @JvmField var c: AttributeKind)

class l_2(a: Int, b: Int, @JvmField var d: String) : n_2(a, b, AttributeKind.LOCALE)
