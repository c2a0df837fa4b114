package embedding

import android.util.Log
import fragments.FragmentNode
import io.flutter.embedding.engine.FlutterEngine

/** Ties a host fragment to its engine while the fragment is attached. */
class FragmentDelegate(val engine: FlutterEngine?) {
    var attached = true

    fun ensureAlive() = check(attached) { "Cannot execute method on a detached delegate." }
}

/** A fragment that shows the engine's UI. */
open class FlutterHostFragment(who: String, val delegate: FragmentDelegate) : FragmentNode(who) {
    fun isAttachedFor(reason: String): Boolean {
        if (!delegate.attached) Log.w("FlutterFragment", "$this: $reason called while detached.")
        return delegate.attached
    }
}
