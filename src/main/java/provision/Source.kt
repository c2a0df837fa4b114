package provision

/** Provides an object, fetched anew on each call. */
fun interface Source {
    fun get(): Any?
}
