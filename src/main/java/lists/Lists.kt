/*
 * A shared empty list exposed as a Java field, and a single-item list builder.
 */
package lists

object EmptyList {
    @JvmField
    val INSTANCE: List<Nothing> = emptyList()
}

object ListHelper {
    fun wrap(item: Any?): List<Any?> = listOf(item)
}
