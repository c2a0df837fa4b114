package strings

object Concat {
    @JvmStatic
    fun surround(prefix: String, suffix: String, value: Int): String = prefix + value + suffix

    @JvmStatic
    fun prefix(value: Int, prefix: String): String = prefix + value
}
