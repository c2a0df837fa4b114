package futures

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import concurrent.PendingResult

/** Told once of a future's outcome; Guava's Futures.addCallback drives it. */
interface OutcomeCallback : FutureCallback<Any?>

class ImmediateResult(value: Any?) : ListenableFuture<Any?> by Futures.immediateFuture(value), PendingResult {
    companion object {
        val NONE = ImmediateResult(null)
    }
}
