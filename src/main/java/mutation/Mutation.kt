package mutation

/** A write to one document: its new [contents], or null to delete it. */
class Mutation(val key: String, val contents: String?)

/** The mutations written together, in order. */
class MutationBatch(val batchId: Int, val mutations: List<Mutation>) {
    /**
     * Keys come in mutation order; a key written twice appears twice.
     */
    fun keys() = mutations.map { it.key }
}
