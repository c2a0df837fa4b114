package lang

object Equality {
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}
