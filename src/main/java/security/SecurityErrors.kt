package security

import java.security.GeneralSecurityException

object SecurityErrors {
    @JvmStatic
    fun fail(message: String): Nothing = failWith(message, "")

    @JvmStatic
    fun failWith(message: String, subject: Any?): Nothing = throw GeneralSecurityException(message + subject)
}
