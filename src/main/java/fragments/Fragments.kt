package fragments

import android.util.Log
import app.resources.ResourceHolder
import embedding.OutputMap

/** A fragment; who names it uniquely. */
open class FragmentNode(val who: String, val retainInstance: Boolean = false, val tag: String? = null) {
    var added = false
    val childFragmentManager = FragmentController()

    override fun toString() = "${javaClass.simpleName}{$who}"
}

class FragmentStateHolder(val fragment: FragmentNode)

/** Keeps the retained fragments that outlive a configuration change. */
class RetainedRegistry {
    val retained = LinkedHashSet<FragmentNode>()

    fun removeRetained(fragment: FragmentNode) {
        retained.remove(fragment)
    }
}

/** A fragment manager: its active fragments and its queue of pending operations. */
class FragmentController {
    val activeStore = ResourceHolder(20).apply { fourth = RetainedRegistry() }
    private val pending = ArrayList<Runnable>()
    var backStarted = false

    /** Runs the queued operations; false when there were none. */
    fun executePending(): Boolean {
        if (pending.isEmpty()) return false
        val ops = ArrayList(pending)
        pending.clear()
        ops.forEach { it.run() }
        return true
    }

    fun enqueue(op: Runnable, allowStateLoss: Boolean) {
        pending.add(op)
    }

    companion object {
        @JvmStatic
        fun isLoggable(level: Int) = Log.isLoggable("FragmentManager", level)
    }
}

/** Starts predictive back on the manager. */
class BackStartOperation(private val manager: FragmentController) : Runnable {
    override fun run() {
        manager.backStarted = true
    }
}

/** Kind 5: closes every output edge of the node (target, a holder whose fourth may still be null). */
class FragmentTask(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            5 -> ((target as ResourceHolder).fourth as OutputMap?)?.values?.forEach { it.close() }
        }
    }
}
