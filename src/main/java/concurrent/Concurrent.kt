package concurrent

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.ListenableFuture

/** A result that arrives later. */
interface PendingResult : ListenableFuture<Any?>

/** A PendingResult completed by whoever holds it; set and setException return false once done. */
class Completer : AbstractFuture<Any?>(), PendingResult {
    public override fun set(value: Any?): Boolean = super.set(value)

    public override fun setException(throwable: Throwable): Boolean = super.setException(throwable)
}
