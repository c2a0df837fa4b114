package text

import strings.Concat
import java.nio.charset.Charset

object Formats {
    @JvmStatic
    fun withPrefix(value: Int, prefix: String): String = Concat.prefix(value, prefix)
}

object StringChecks {
    @JvmStatic
    fun startsWith(s: String, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)
}

object TextCharsets {
    @JvmField
    val UTF_8: Charset = Charsets.UTF_8
}
