package client

import auth.User
import local.LocalStore
import remote.RemoteStore
import replies.ReplyCallback

class StoreClient(val localStore: LocalStore, val syncEngine: SyncEngine)

/** Ties the local store to the remote one for [currentUser]; changed documents go to [sink]. */
class SyncEngine(val remoteStore: RemoteStore, val localStore: LocalStore, var currentUser: User, val sink: ReplyCallback) {
    /** Waiters for pending writes, by the batch id they wait for. */
    val pendingWritesCallbacks = HashMap<Int, MutableList<Any?>>()

    /**
     * Only the documents reach the sink; remoteEvent is not passed on.
     */
    fun emitChanges(documents: Any?, remoteEvent: Any?) = sink.reply(documents)
}
