package checks

object StateErrors {
    @JvmStatic
    fun raise(message: String): Nothing = throw IllegalStateException(message)
}

object Arguments {
    @JvmStatic
    fun reject(message: String): Nothing = throw IllegalArgumentException(message)
}
