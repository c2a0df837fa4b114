package backend

/** Supplies the backend that uploads go to. */
fun interface Backend {
    fun get(): Any?
}
