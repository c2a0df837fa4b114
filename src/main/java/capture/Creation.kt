package capture

enum class CreationState { PENDING, CREATING, CREATED }

class PendingRequest(val keepAlive: Boolean)

interface StateOwner
