/*
 * Serializes values to JSON through android.util.JsonWriter, choosing by each value's exact
 * runtime class. A registered object encoder runs between beginObject and endObject, and a value
 * encoder writes the value itself. Otherwise strings, booleans, numbers, maps, iterables and
 * arrays are written by the built-in cases, and the fallback takes everything else. Encoders call
 * back into add() and write(), so nested values recurse through the same instance.
 */
package json

import android.util.JsonWriter
import java.io.Writer

/** Writes one value through an ObjectJsonWriter. */
typealias ValueWriter = (Any, ObjectJsonWriter) -> Unit

/** Encoders by class: object encoders add fields, value encoders write one value, fallback the rest. */
class JsonConfig(
    val encoders: Map<Class<*>, ValueWriter>,
    val valueEncoders: Map<Class<*>, ValueWriter>,
    val fallback: ValueWriter,
    val ignoreNullValues: Boolean
)

class JsonEncoder(val config: Any)

class ObjectJsonWriter(
    val writer: Writer,
    private val encoders: Map<Class<*>, ValueWriter>,
    private val valueEncoders: Map<Class<*>, ValueWriter>,
    private val fallback: ValueWriter,
    private val ignoreNullValues: Boolean
) {
    private val json = JsonWriter(writer)

    fun write(obj: Any?): ObjectJsonWriter {
        if (obj == null) {
            json.nullValue()
            return this
        }
        // The lookup uses the exact class, so a subclass of a registered type does not match and
        // falls through to the built-in cases or the fallback.
        val encoder = encoders[obj.javaClass]
        val valueEncoder = valueEncoders[obj.javaClass]
        when {
            encoder != null -> {
                json.beginObject()
                encoder(obj, this)
                json.endObject()
            }
            valueEncoder != null -> valueEncoder(obj, this)
            obj is String -> json.value(obj)
            obj is Boolean -> json.value(obj)
            obj is Number -> json.value(obj)
            obj is Map<*, *> -> {
                json.beginObject()
                for ((key, value) in obj) add(key.toString(), value)
                json.endObject()
            }
            obj is Iterable<*> -> {
                json.beginArray()
                obj.forEach { write(it) }
                json.endArray()
            }
            obj is Array<*> -> write(obj.asList())
            else -> fallback(obj, this)
        }
        return this
    }

    /** A field of the object being written; a null one is left out when ignoreNullValues. */
    fun add(name: String, value: Any?): ObjectJsonWriter {
        // Only field values are dropped here; a null inside a list goes through write() and is
        // still emitted as null.
        if (value == null && ignoreNullValues) return this
        json.name(name)
        return write(value)
    }

    fun finish() = json.flush()
}
