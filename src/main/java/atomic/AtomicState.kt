package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicState(@Volatile @JvmField var value: Any?) {
    companion object {
        @JvmField
        val UPDATER: AtomicReferenceFieldUpdater<AtomicState, Any> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicState::class.java, Any::class.java, "value")
    }
}
