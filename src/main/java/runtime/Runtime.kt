package runtime

import kotlinx.coroutines.CompletableDeferred

/** Done once complete() is first called. */
class CompletableResult {
    private val deferred = CompletableDeferred<Any?>()

    fun isDone() = deferred.isCompleted

    fun complete(value: Any?) = deferred.complete(value)
}

/** Set as a logger, it lets debug lines through. */
object Diagnostics
