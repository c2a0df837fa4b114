package app.resources

import android.media.MediaCodec
import encoder.EncodedData
import org.junit.Assert.assertEquals
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An interface T, equal only to itself, whose other calls go to answer. */
inline fun <reified T> fake(crossinline answer: (String, Array<out Any?>) -> Any? = { _, _ -> null }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { p, m, a ->
        when (m.name) {
            "equals" -> p === a!![0]
            "hashCode" -> System.identityHashCode(p)
            "toString" -> T::class.java.simpleName
            else -> answer(m.name, a ?: arrayOf())
        }
    } as T

fun fails(message: String?, block: () -> Any?): Throwable {
    val e = runCatching(block).exceptionOrNull() ?: throw AssertionError("no failure")
    if (message != null) assertEquals(message, e.message)
    return e
}

fun data(size: Int) = EncodedData(ByteBuffer.wrap(ByteArray(size)), MediaCodec.BufferInfo().apply { set(0, size, 0, 0) }, null)

/** Flatbuffer tables sharing a vtable: fields 4 and 6 in slot 1, 16 in slot 2; a value -p points to position p. */
class Flatbuffer {
    val buffer: ByteBuffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
    private var pos = 20

    init {
        shortArrayOf(18, 0, 4, 4, 0, 0, 0, 0, 8).forEachIndexed { i, v -> buffer.putShort(2 * i, v) }
    }

    fun table(first: Int, second: Int = 0) = put(pos, first, second)

    fun vector(vararg values: Int) = put(values.size, *values)

    private fun put(vararg values: Int) = pos.also {
        values.forEach { buffer.putInt(pos, if (it < 0) -it - pos else it); pos += 4 }
    }
}
