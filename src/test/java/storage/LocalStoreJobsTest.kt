/*
 * Runs local-store jobs against a Robolectric SQLite database named "db": clearing, pending-write
 * waits, user changes, index backfill, bundle and token storage, garbage collection, overlay
 * migration, transactions and scheduling. Rows are seeded with `put` and `write`, a runnable is
 * run by its code, and results are read back with `db.first` queries or through task state.
 * `store`, `client` and the remote stream are built once per test and shared by its steps.
 */
package storage

import app.dispatch.DelegatingRunnable
import app.tasks.DispatchRunnable
import auth.User
import bundle.BundleMetadata
import client.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.ByteString
import local.LocalStore
import migrations.MigrationTask
import mutation.Mutation
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import remote.*
import replies.ReplyCallback
import scheduling.*
import storeapi.*
import timers.ScheduledTaskHolder
import transactions.SnapshotTaskHolder
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class LocalStoreJobsTest {
    // This one queue backs the stream, the backfill holder, `TaskState`, the snapshot holder and
    // the timed tasks.
    private val queue = WorkQueue()
    // The database is lazy, so it is only opened by tests that touch it.
    private val db by lazy { SqliteDatabase(getApplication(), "db", "key") }
    private val store by lazy { LocalStore(db, User("a")) }
    // The same stream is both of the remote store's streams, so `isStarted` covers both.
    private val stream = AbstractStream(queue, TimerKind.HEALTH_CHECK)
    private val remote = RemoteStore("backend", stream, stream)
    // Collects every value the `ReplyCallback` gets, in order.
    private val emitted = ArrayList<Any?>()
    private val client by lazy { StoreClient(store, SyncEngine(remote, store, User("a"), ReplyCallback(emitted::add))) }

    // Stores a plain document with contents "x", the value the user-change test expects to be
    // emitted for "a/1".
    private fun put(key: String) = db.documents.put(key, "x")

    // Queues one batch with one mutation for `uid` through its own `LocalStore`. Null contents
    // stand for a delete.
    private fun write(key: String, contents: String?, uid: String = "a") =
        LocalStore(db, User(uid)).mutationQueue.add(listOf(Mutation(key, contents)))

    @Test
    fun clearPersistence() {
        put("a/1")
        val source = TaskCompletionSource<Any?>()
        // Code 8 must succeed and leave the app with no databases at all, so the whole file is
        // removed, not just its rows.
        DelegatingRunnable(8, FirebaseFirestore(getApplication(), "db", "key"), source).run()
        assertTrue(source.task.isSuccessful)
        assertEquals(0, getApplication().databaseList().size)
    }

    @Test
    fun pendingWritesAndUserChange() {
        val done = TaskCompletionSource<Any?>()
        // With no pending writes, the wait finishes at once.
        DelegatingRunnable(10, client, done).run()
        assertTrue(done.task.isSuccessful)
        put("a/1")
        write("a/1", "y")
        write("b/1", null, "b")
        val waiter = TaskCompletionSource<Any?>()
        DelegatingRunnable(10, client, waiter).run()
        // A pending write for user "a" keeps a new waiter open.
        assertFalse(waiter.task.isComplete)

        DelegatingRunnable(11, client, User("b")).run()
        // Switching to "b" cancels the open wait with `CANCELLED`. Only b's batch stays visible,
        // and one change is emitted: "a/1" returns to its stored "x" and "b/1" becomes null.
        assertEquals(ErrorCode.CANCELLED, (waiter.task.exception as StoreException).code)
        assertEquals(listOf("b/1"), store.mutationQueue.allBatches().single().keys())
        assertEquals(listOf(mapOf("a/1" to "x", "b/1" to null)), emitted)
        // Network is still disabled, so the stream stays stopped.
        assertFalse(stream.isStarted())
        remote.networkEnabled = true
        // Repeating the switch to the same user emits nothing new, but with network enabled it
        // starts the stream.
        DelegatingRunnable(11, client, User("b")).run()
        assertEquals(1, emitted.size)
        assertTrue(stream.isStarted())
    }

    @Test
    fun storeSettingsAndIndexBackfill() {
        put("rooms/1")
        put("users/1")
        // Only "rooms" is named, so the backfill must index "rooms/1" and skip "users/1".
        DelegatingRunnable(12, client, listOf("rooms")).run()
        val holder = ScheduledTaskHolder(IndexBackfiller(db), queue, null)
        DispatchRunnable(holder, 9).run()
        assertEquals("rooms/1", db.first("SELECT group_concat(document_key) FROM index_entries"))
        // A non-null `pending` on the new holder shows that a further backfill run was scheduled.
        assertNotNull((holder.current as ScheduledTaskHolder).pending)
        DelegatingRunnable(13, store, BundleMetadata("b1", 5)).run()
        DelegatingRunnable(14, store, ByteString.copyFrom(byteArrayOf(1, 2))).run()
        assertEquals("5", db.first("SELECT create_time FROM bundles"))
        // Bundle metadata stores its create time of 5. The token bytes 1 and 2 are stored as hex
        // "0102".
        assertEquals("0102", db.first("SELECT hex(stream_token) FROM mutation_queues"))
    }

    @Test
    fun garbageCollection() {
        put("a/1")
        put("a/2")
        write("a/1", "z")
        // A config of 2 with two documents removes nothing.
        assertEquals(0, GarbageCollector(db).collect(PersistenceConfig(2)).removed)
        val state = TaskState(GarbageCollector(db), PersistenceConfig(1), queue)
        DispatchRunnable(state, 10).run()
        // With a config of 1, only "a/1", the document with a pending write, is kept.
        assertEquals("a/1", db.first("SELECT group_concat(key) FROM documents"))
        assertNotNull(state.handle)
    }

    @Test
    fun overlayMigrationRunsOnce() {
        put("a/1")
        write("a/1", "y")
        write("a/2", null)
        val overlay = "SELECT contents FROM document_overlays WHERE key = 'a/1'"
        // The first run builds the overlay "y" from the pending write for "a/1".
        DispatchRunnable(MigrationTask(db), 11).run()
        assertEquals("y", db.first(overlay))
        write("a/1", "w")
        DispatchRunnable(MigrationTask(db), 11).run()
        // After a later write of "w", a second run leaves "y", so the migration does not redo its
        // work.
        assertEquals("y", db.first(overlay))
    }

    @Test
    fun transactionAndDelayedTask() {
        // The function completes at once with the remote store's backend name.
        val holder = SnapshotTaskHolder(remote, TaskFunction { w -> TaskCompletionSource<Any?>().apply { setResult(w.backend) }.task }, queue)
        DispatchRunnable(holder, 6).run()
        (queue.executor as ExecutorService).submit {}.get()
        assertEquals("backend", holder.result.task.result)

        val ran = CountDownLatch(2)
        queue.schedule(TimerKind.HEALTH_CHECK, 0, Runnable { ran.countDown() })
        // `markDone` before the 100 ms delay passes stops that task. The 0 ms one still runs, so
        // after 300 ms the latch count stays at 1.
        queue.schedule(TimerKind.HEALTH_CHECK, 100, Runnable { ran.countDown() }).markDone()
        assertFalse(ran.await(300, TimeUnit.MILLISECONDS))
        assertEquals(1, ran.count)
    }

    @Test
    fun internalErrors() {
        val oom = OutOfMemoryError()
        // An `Error` is rethrown as `OutOfMemoryError` with the original as its cause. A
        // non-`Error` exception comes back wrapped in a `RuntimeException` whose cause is the
        // original.
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { DispatchRunnable(oom, 17).run() }.cause)
        val error = IllegalStateException()
        assertSame(error, assertThrows(RuntimeException::class.java) { DispatchRunnable(error, 17).run() }.cause)
    }
}
