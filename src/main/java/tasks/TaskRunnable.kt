package tasks

import java.util.concurrent.CountDownLatch

class TaskRunnable(private val kind: Int, private val a: Any?, private val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Runs a, then counts the latch b down even when a throws.
            24 -> try {
                (a as Runnable).run()
            } finally {
                (b as CountDownLatch).countDown()
            }
        }
    }
}
