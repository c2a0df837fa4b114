/*
 * An immutable key with a nullable value, exposed as plain Java fields.
 */
package tuples

class KeyValue(@JvmField val key: String, @JvmField val value: Any?)
