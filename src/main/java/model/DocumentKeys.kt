package model

/** An immutable set of document keys. */
class DocumentKeys private constructor(private val keys: Set<String>) : Set<String> by keys {
    /**
     * Returns a new set and never changes this one.
     */
    fun insert(key: String) = DocumentKeys(keys + key)

    companion object {
        val EMPTY = DocumentKeys(emptySet())
    }
}
