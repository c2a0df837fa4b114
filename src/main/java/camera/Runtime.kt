package camera

import android.os.Handler
import concurrent.PendingResult
import core.ListenerEntry
import futures.ImmediateResult
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

interface CloseableResource : AutoCloseable {
    override fun close()
}

/** Declaration order matters: a shutdown branches on the ordinal. */
enum class RuntimeState { UNINITIALIZED, INITIALIZING, INITIALIZING_ERROR, INITIALIZED, SHUTDOWN }

class ListenerRegistry {
    val listeners = CopyOnWriteArrayList<ListenerEntry>()
}

/** The camera runtime; lock guards state, and handler takes the posts tokened "retry_token". */
class CameraRuntime(val executor: Executor, val handler: Handler) {
    val registry = ListenerRegistry()
    val lock = Any()
    var state = RuntimeState.UNINITIALIZED
    var shutdownFuture: PendingResult = ImmediateResult.NONE

    /** The camera back end that a shutdown releases. */
    var backend: CloseableResource? = null

    companion object {
        /** A pool that the runtime made is shut down; a plain Executor is left alone. */
        @JvmStatic
        fun releaseExecutor(executor: Executor) {
            (executor as? ExecutorService)?.shutdown()
        }
    }
}
