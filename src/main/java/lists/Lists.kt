package lists

object EmptyList {
    @JvmField
    val INSTANCE: List<Nothing> = emptyList()
}

object ListHelper {
    fun wrap(x: Any?): List<Any?> = listOf(x)
}
