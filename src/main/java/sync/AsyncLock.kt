package sync

import kotlinx.coroutines.sync.Mutex

/** A lock for coroutines; release may come from another thread. */
class AsyncLock {
    private val mutex = Mutex()

    suspend fun acquire() = mutex.lock()

    fun release(owner: Any?) = mutex.unlock(owner)
}
