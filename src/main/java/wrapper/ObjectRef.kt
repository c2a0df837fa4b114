/*
 * A mutable holder for one nullable value, exposed as a Java field.
 */
package wrapper

class ObjectRef(@JvmField var value: Any?)
