package datastore

import app.resources.ResourceHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

/** The stored text at one moment; null when nothing is stored. */
data class StoreState(val value: String?)

/** Publishes the store's current state. */
class StateHolder {
    val state = MutableStateFlow<StoreState?>(null)

    fun update(newState: StoreState) {
        state.value = newState
    }
}

interface StoreCoordinator {
    /** Runs task under the store-wide lock. */
    suspend fun lock(task: ReadTask): Any?
}

/** A store kept in one file. */
class StoreController(val file: File) : StoreCoordinator {
    val stateHolder = StateHolder()
    private val mutex = Mutex()

    fun coordinator(): StoreCoordinator = this

    override suspend fun lock(task: ReadTask): Any? = mutex.withLock { task() }

    companion object {
        @JvmStatic
        suspend fun readState(store: StoreController, locked: Boolean) =
            StoreState(if (store.file.exists()) store.file.readText() else null)
    }
}

/** Runs the holder's pending work (its third, Runnables) in order, then reads the state. */
class ReadTask(private val store: StoreController, private val holder: Any?, extra: Any?) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        for (work in (holder as ResourceHolder).third as List<*>) (work as Runnable).run()
        return StoreController.readState(store, true)
    }
}
