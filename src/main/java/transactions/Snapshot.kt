package transactions

import com.google.android.gms.tasks.TaskCompletionSource

/** A transaction to run: [function] on [remoteStore]'s backend, its listener on [queue]; [result] is its outcome. */
class SnapshotTaskHolder(val remoteStore: Any?, val function: Any?, val queue: Any?) {
    /**
     * One source per holder; its task carries the outcome, which can be set only once.
     */
    val result = TaskCompletionSource<Any?>()
}

/** What the transaction's function works on. */
class SnapshotWrapper(val backend: Any?)
