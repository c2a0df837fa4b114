package requests

import capture.PendingRequest

/** The requests in flight; whoever changes pending locks on it. */
class RequestTracker {
    val pending = ArrayList<PendingRequest>()
}
