package tasks

import java.util.concurrent.CountDownLatch

class TaskRunnable(private val kind: Int, private val task: Any?, private val latch: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Runs task, then counts latch down even when task throws.
            24 -> try {
                (task as Runnable).run()
            } finally {
                (latch as CountDownLatch).countDown()
            }
        }
    }
}
