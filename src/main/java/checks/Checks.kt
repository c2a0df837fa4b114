package checks

import errors.Failures

object StateErrors {
    @JvmStatic
    fun raise(message: String): Nothing = Failures.fail(message)
}

object Arguments {
    @JvmStatic
    fun reject(message: String): Nothing = throw IllegalArgumentException(message)
}
