/*
 * Supplies a value on each get() call; the result may be null.
 */
package supply

interface ValueSupplier {
    fun get(): Any?
}
