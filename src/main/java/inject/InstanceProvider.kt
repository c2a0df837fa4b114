/*
 * A fun interface over ValueSupplier, so a lambda can supply values.
 */
package inject

import supply.ValueSupplier

fun interface InstanceProvider : ValueSupplier
