package errors

object Failures {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun raise(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)
}
