package di

fun interface Factory {
    fun get(): Any
}
