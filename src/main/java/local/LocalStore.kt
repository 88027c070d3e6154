package local

import auth.User
import bundle.BundleStore
import storage.SqliteDatabase
import java.util.concurrent.Callable

/** The current user's view of the database. */
class LocalStore(val persistence: SqliteDatabase, user: User) {
    val bundleStore = BundleStore(persistence)
    val documents = persistence.documents
    /**
     * Private setters: only switchUser replaces the index manager and the queue.
     */
    var indexManager = persistence.indexFor(user)
        private set
    var mutationQueue = persistence.queueFor(user, indexManager)
        private set

    /** Points the store at [user]'s index manager and queue; the caller starts them. */
    fun switchUser(user: User) {
        indexManager = persistence.indexFor(user)
        // The queue is built from the new index manager, so these two lines must stay in this
        // order.
        mutationQueue = persistence.queueFor(user, indexManager)
    }
}

/** Kind 0 starts the index manager, any other kind the mutation queue. */
class LocalStoreTask(val store: LocalStore, val kind: Int) : Callable<Any?> {
    /**
     * Any kind other than 0, including 1, starts the mutation queue.
     */
    override fun call(): Any? = if (kind == 0) store.indexManager.start() else store.mutationQueue.start()
}

/** Kind 1: stores [list] as the configured indexes. */
class LocalStoreListTask(val store: LocalStore, val list: List<*>, val kind: Int) : Callable<Any?> {
    /**
     * kind is not checked; every call configures the indexes.
     */
    override fun call(): Any? = store.indexManager.configure(list)
}
