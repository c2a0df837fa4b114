package encoding

class EncodeFailure(message: String?, cause: Throwable? = null) : Exception(message, cause)
