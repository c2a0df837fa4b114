package failures

class InterruptedFailure(cause: InterruptedException) : RuntimeException(cause)
