package core

import java.util.concurrent.Executor

data class LensFilter(val lensFacing: Int)

/** A runtime listener registered on behalf of owner. */
class ListenerEntry(val owner: Any?)

class WorkerExecutor(private val kind: Int) : Executor {
    override fun execute(task: Runnable) {
        when (kind) {
            4 -> Thread(task, "worker").start()
            3 -> task.run()
        }
    }
}
