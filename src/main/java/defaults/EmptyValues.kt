package defaults

object EmptyValues {
    @JvmField
    val EMPTY = Any()
}
