/*
 * Runs one of many small jobs chosen by an integer kind: run casts target to the type that kind
 * expects and does that job, so each kind must be paired with a matching target or the cast throws
 * ClassCastException. Several kinds repeat themselves by scheduling a new DispatchRunnable with
 * the same target and kind: the serial executor drain, index backfill and garbage collection. The
 * class keeps no state of its own between these runs. Kind 5 calls loadEmojiMetadata, which builds
 * emoji metadata from a font and reports success or failure to the loader's callback under the
 * loader's lock. Any kind without its own branch falls through to cancelling a delayed job.
 */
package app.tasks

import actions.BoundAction

import activity.DrawReporter
import activity.OneShotAction

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import auth.User

import callbacks.DeferredAction

import mutation.MutationBatch

import channels.Codec
import channels.PendingCall
import channels.ReplyImpl

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import compat.LoaderSupport

import controllers.WorkController

import coroutines.DelayedJob

import embedding.EngineHolder

import emoji.FontMetadataLoader

import executors.SerialExecutor

import fonts.FontInfo

import io.flutter.plugin.platform.q_2

import java.nio.MappedByteBuffer
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

import jobs.JobRunner

import listeners.CallbackHolder

import lists.ListHelper

import loader.TaskQueueOwner

import logging.Logger

import messaging.EmojiMetadataRepo
import messaging.ServiceRequest
import messaging.SubscriptionKey

import metadata.UserMetadata

import migrations.MigrationTask

import ops.OperationRunner

import prefs.PersistedQueue

import remote.AbstractStream
import remote.NoOpCallback
import remote.RemoteStore
import remote.RetryTimer
import remote.StreamAction
import remote.StreamStatus

import replies.ReplyHandler

import scheduling.TaskFunction
import scheduling.TimerKind
import scheduling.WorkQueue

import storage.GarbageCollector
import storage.IndexBackfiller
import storage.OverlayBuilder
import storage.PersistenceConfig
import storage.RowFlagSetter
import storage.SqliteDatabase
import storage.TaskState

import observers.StreamListener

import timers.ScheduledTaskHolder

import tracing.TraceNames

import transactions.SnapshotTaskHolder
import transactions.SnapshotWrapper

import typefaces.TypefaceFactory

import ui.MainThreadAction

import webview.InstanceManager
import app.messaging.BinaryMessengerHolder
import webview.RemovalCallback
import webview.TrackedReference

/**
 * Runs the task selected by [kind] against [target].
 */
class DispatchRunnable(val target: Any?, val kind: Int) : Runnable {

    /**
     * Secondary constructor that takes kind first and forwards target and kind to the primary
     * constructor.
     */
    constructor(kind: Int, target: Any?, extra: Any?) : this(target, kind)

    /**
     * Expects target to be a FontMetadataLoader. The callback is checked under the lock first, so
     * no font work happens once it has been cleared. After that check, both the success and the
     * failure path end in cleanUp.
     */
    private fun loadEmojiMetadata() {
        val loader = target as FontMetadataLoader


        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        // Any Throwable from font retrieval, typeface creation, file mapping or metadata parsing
        // lands in the catch below and goes to onFailed instead of propagating.
        try {
                val fontInfo = loader.retrieveFontInfo()
                val resultCode = fontInfo.resultCode
                if (resultCode == 2) {
                    synchronized(loader.lock) { }
                }
                // Only resultCode 0 goes on. Any other value, 2 included, becomes a
                // RuntimeException that the outer catch forwards to onFailed.
                if (resultCode != 0)
                    throw RuntimeException("fetchFonts result is not OK. ($resultCode)")

                val metadataRepo: EmojiMetadataRepo
                try {
                    // The trace sections nest: buildTypeface wraps createFromFontInfo and
                    // MetadataRepo.create. Each begin has its endSection in a finally, so the
                    // nesting stays balanced even when a step throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")

                    val context = loader.context
                    val fontInfos = arrayOf<FontInfo>(fontInfo)

                    Trace.beginSection(TraceNames.truncate("TypefaceCompat.createFromFontInfo"))
                    val typeface: Typeface?
                    try {
                        typeface = TypefaceFactory.impl.create(context, fontInfos, Typeface.NORMAL)
                    } finally {
                        Trace.endSection()
                    }

                    // The font file is memory-mapped apart from the typeface. Both are required,
                    // because the repo pairs the typeface with metadata read from the mapped
                    // buffer.
                    val fontBuffer: MappedByteBuffer? = LoaderSupport.mapFont(loader.context, fontInfo.uri)

                    if (fontBuffer == null || typeface == null) {
                        throw RuntimeException("Unable to open file.")
                    }

                    try {
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        metadataRepo = EmojiMetadataRepo(typeface, androidx.emoji2.text.MetadataListReader.read(fontBuffer))
                    } finally {
                        Trace.endSection()
                    }
                } finally {
                    // Closes the buildTypeface section.
                    Trace.endSection()
                }

                // The callback is read again under the lock because it may have been cleared while
                // loading. If it is null now, the finished repo is dropped.
                synchronized(loader.lock) {
                    val loaderCallback = loader.callback
                    if (loaderCallback != null) {
                        loaderCallback.onLoaded(metadataRepo)
                    }
                }
                loader.cleanUp()
        } catch (th: Throwable) {
                synchronized(loader.lock) {
                    val failureCallback = loader.callback
                    if (failureCallback != null) {
                        failureCallback.onFailed(th)
                    }
                }

                loader.cleanUp()
        }
    }

    override fun run() {
        // marked and keysSnapshot serve kinds 0 and 1. They capture state inside a synchronized
        // block, so the store write can happen after the lock is released.
        var marked = false
        var keysSnapshot: Map<*, *>? = null
        when (kind) {
            // If the user id is marked, its value is taken and the mark cleared in one locked
            // step, and the value is written outside the lock. A second run with no change in
            // between writes nothing.
            0 -> {
                val userMetadata = target as UserMetadata
                var reference: String? = null
                synchronized(userMetadata.userId) {
                    val userId = userMetadata.userId
                    marked = userId.isMarked
                    if (marked) {
                        reference = userId.reference
                        userId.set(reference, false)
                    }
                }
                if (marked) {
                    userMetadata.store.writeUserId(userMetadata.sessionId, reference)
                }
            }
            1 -> {
                val keysMap = target as KeysMap
                keysMap.pendingWrite.set(null)
                synchronized(keysMap) {
                    val keys = keysMap.keys
                    marked = keys.isMarked
                    if (marked) {
                        val keyValues = keys.reference as KeyValues
                        // Copies the entries into a HashMap under the KeyValues lock and wraps it
                        // unmodifiable. The later store write then sees a fixed snapshot even if
                        // the entries change meanwhile.
                        synchronized(keyValues) { keysSnapshot = Collections.unmodifiableMap(HashMap(keyValues.entries)) }
                        keys.set(keys.reference, false)
                    }
                }
                if (marked) {
                    val userMetadata = keysMap.metadata
                    userMetadata.store.writeKeyData(userMetadata.sessionId, keysSnapshot, keysMap.isInternal)
                }
            }
            2 -> (target as PendingCall).dispatch()
            3 -> (target as CallbackHolder).callback.complete()
            // Runs queued tasks from the head one at a time, removing each only after its runnable
            // returns. The loop stops once the list is empty or activeTask is set, so a task that
            // sets activeTask stops the drain right after it is removed.
            4 -> {
                val taskQueueOwner = target as TaskQueueOwner
                while (true) {
                    val pendingTasks = taskQueueOwner.pendingTasks
                    if (pendingTasks.isEmpty() || taskQueueOwner.activeTask != null) {
                        break
                    } else {
                        pendingTasks.get(0).runnable.run()
                        pendingTasks.removeAt(0)
                    }
                }
            }
            5 -> loadEmojiMetadata()
            // Applies the function to a fresh SnapshotWrapper over the backend. Completion is
            // handled by DeferredAction kind 1, with the same holder and wrapper, on the work
            // queue's executor.
            6 -> {
                val taskHolder = target as SnapshotTaskHolder
                val remoteStore = taskHolder.remoteStore as RemoteStore
                val snapshotWrapper = SnapshotWrapper(remoteStore.backend)
                val task =
                    (taskHolder.function as TaskFunction).apply(snapshotWrapper) as Task<Any?>
                task.addOnCompleteListener(
                    (taskHolder.queue as WorkQueue).executor,
                    DeferredAction(1, taskHolder, snapshotWrapper)
                )
            }
            // compareAndSet lets only one run at a time poll and execute a single runnable. The
            // finally releases the flag and, if work remains, submits another kind 7 run, so
            // queued items run one per execution in the order poll returns them. A run that finds
            // the flag already held does nothing.
            7 -> {
                val serialExecutor = target as SerialExecutor
                val executor = serialExecutor.executor
                val queue = serialExecutor.queue
                val running = serialExecutor.running
                if (running.compareAndSet(false, true)) {
                    try {
                        val runnable = queue.poll()
                        runnable?.run()
                    } finally {
                        running.set(false)
                        if (!queue.isEmpty()) {
                            executor.execute(DispatchRunnable(serialExecutor, 7))
                        }
                    }
                }
            }
            8 -> (target as OperationRunner).execute(null)
            // Backfills indexes in one transaction and logs the count it returns. It then
            // schedules itself again after backfillDelay and stores the new handle in current. If
            // the transaction throws, the exception propagates before the next run is scheduled.
            9 -> {
                val scheduledTask = target as ScheduledTaskHolder
                val backfiller = scheduledTask.source as IndexBackfiller

                val written = backfiller.persistence.runTransaction("Backfill Indexes", BoundAction(backfiller, 11)) as Int
                Logger.log(1, "IndexBackfiller", "Documents written: %s", written)
                scheduledTask.current = (scheduledTask.pending as WorkQueue).schedule(TimerKind.INDEX_BACKFILL, IndexBackfiller.backfillDelay, DispatchRunnable(scheduledTask, 9))
            }
            // Collects garbage in one transaction, sets started, then schedules the next kind 10
            // run after collectionInterval and keeps its handle.
            10 -> {
                val taskState = target as TaskState
                val collector = taskState.collector as GarbageCollector
                val persistenceConfig = taskState.settings as PersistenceConfig

                collector.persistence.runTransaction("Collect garbage", DeferredAction(4, collector, persistenceConfig))
                taskState.started = true
                taskState.handle = (taskState.queue as WorkQueue).schedule(TimerKind.GARBAGE_COLLECTION, PersistenceConfig.collectionInterval, DispatchRunnable(taskState, 10))
            }
            // RowFlagSetter sets buildOverlays[0] from the data_migrations rows. Only when it is
            // set are overlays rebuilt for every user with queued mutations, and the
            // BUILD_OVERLAYS row deleted afterwards.
            11 -> {
                val migration = target as MigrationTask
                // A one-element array acts as a mutable flag that the row callback can write into.
                val buildOverlays = arrayOf(false)
                val sqliteDatabase = migration.database as SqliteDatabase

                val migrations = sqliteDatabase.query("SELECT migration_name FROM data_migrations")
                migrations.forEachRow(RowFlagSetter(buildOverlays, 1))
                if (buildOverlays.get(0)) {
                    // Distinct uids are gathered into a set, and the cursor is closed before any
                    // per-user work starts.
                    val uids = HashSet<Any?>()
                    val cursor = sqliteDatabase.query("SELECT DISTINCT uid FROM mutation_queues").openCursor()
                    try {
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    } catch (th: Throwable) {
                        try {
                            cursor.close()
                        } catch (th2: Throwable) {
                            th.addSuppressed(th2)
                        }
                        throw th
                    }
                    cursor.close()
                    // For each user, the keys of all mutation batches are unioned, and overlays
                    // are rebuilt from the current documents for those keys.
                    for (uid in uids) {
                        val user = User(uid as String)
                        val queue = sqliteDatabase.queueFor(user, sqliteDatabase.indexFor(user))
                        val keys = HashSet<Any?>()
                        val batches = queue.allBatches().iterator()
                        while (true) {
                            if (!batches.hasNext()) break
                            keys.addAll((batches.next() as MutationBatch).keys())
                        }
                        val cache = sqliteDatabase.cacheFor(user)
                        val index = sqliteDatabase.indexFor(user)
                        val documents = sqliteDatabase.documents
                        OverlayBuilder(
                            documents,
                            queue,
                            cache,
                            index
                        ).build(documents.getDocuments(keys))
                    }
                    sqliteDatabase.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            12 -> (target as EngineHolder).engine.flutterJni.prefetchDefaultFontManager()
            // ON_PAUSE is sent only when no activity is resumed, and ON_STOP only when none is
            // started and pause was already sent, so stop never comes before pause here. Example:
            // resumed 0 and started 1 gives ON_PAUSE only; resumed 0 and started 0 gives ON_PAUSE
            // then ON_STOP.
            13 -> {
                val lifecycleOwner = target as ProcessLifecycleOwner
                val registry = lifecycleOwner.registry

                if (lifecycleOwner.resumedCounter == 0) {
                    lifecycleOwner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    lifecycleOwner.stopSent = true
                }
            }
            // The stream has opened: it is marked Open and its backoff is reset. A health timer is
            // scheduled only if none exists, so repeated opens don't stack timers.
            14 -> {
                val streamListener = target as StreamListener
                val stream = streamListener.stream
                Logger.debug(
                    stream.javaClass.simpleName,
                    "(%x) Stream is open",
                    System.identityHashCode(stream)
                )
                stream.state = StreamStatus.Open
                stream.backoff.reset()
                if (stream.healthTimer == null) {
                    stream.healthTimer = stream.workQueue.schedule(stream.timerKind, AbstractStream.healthCheckDelay, StreamAction(stream, 1))
                }
            }
            // Timeout path: timeoutTask is cleared first because this run is that task. The code
            // then checks that state is still 1, reports, and moves to state 3.
            15 -> {
                val retryTimer = target as RetryTimer
                retryTimer.timeoutTask = null
                LoaderSupport.checkState(
                    "Timer should be canceled if we transitioned to a different state.",
                    retryTimer.state == 1
                )
                retryTimer.report("Backend didn't respond within 10 seconds\n")
                retryTimer.setState(3)
            }
            // Does no work here: it submits a kind 17 BoundAction for the controller to its
            // runner.
            16 -> {
                val controller = target as WorkController
                controller.runner.submit(BoundAction(controller, 17))
            }
            // Always throws. An OutOfMemoryError is rethrown as a new OutOfMemoryError with
            // advice, keeping the original as its cause; any other Throwable is wrapped in a
            // RuntimeException.
            17 -> {
                val throwable = target as Throwable
                if (throwable is OutOfMemoryError) {
                    val outOfMemoryError = OutOfMemoryError(
                        "Firestore (25.1.4) ran out of memory. Check your queries to " +
                                "make sure they are not loading an excessive amount of data."
                    )
                    outOfMemoryError.initCause(throwable)
                    throw outOfMemoryError
                }
                throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", throwable)
            }
            // Checks that this runs on the owning queue, then runs current only if pending is
            // still set, calling markDone before the task body.
            18 -> {
                val scheduledTask = target as ScheduledTaskHolder
                (scheduledTask.source as WorkQueue).verifyOnQueue()
                if (scheduledTask.pending != null) {
                    scheduledTask.markDone()
                    (scheduledTask.current as Runnable).run()
                }
            }
            // Runs the action at most once: it is cleared after running, so a later run finds
            // null.
            19 -> {
                val oneShotAction = target as OneShotAction
                val action = oneShotAction.action
                if (action != null) {
                    action.run()
                    oneShotAction.action = null
                }
            }
            20 -> DrawReporter.report(target as DrawReporter)
            21 -> (target as q_2).h(false)
            // Joins items by appending each one followed by the separator, so a trailing separator
            // is kept; items a and b with separator ',' give "a,b,". The result is committed
            // synchronously while the items lock is held.
            22 -> {
                val persistedQueue = target as PersistedQueue
                synchronized(persistedQueue.items) {
                    val edit = persistedQueue.preferences.edit()
                    val sb = StringBuilder()
                    val it = persistedQueue.items.iterator()
                    while (it.hasNext()) {
                        sb.append(it.next())
                        sb.append(persistedQueue.separator)
                    }
                    edit.putString(persistedQueue.key, sb.toString()).commit()
                }
            }
            // Logs the slow intent and completes the request with null. trySetResult leaves an
            // already completed task unchanged.
            23 -> {
                val request = target as ServiceRequest
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + request.intent.action + " finishing."
                )
                request.completion.trySetResult(null)
            }
            24 -> (target as ReplyImpl).reply(null)
            // The waiting array is shared with each posted main-thread action, and the loop ends
            // once it reads false. With 3000 tries and 200 ms sleeps, the timeout comes after
            // roughly 600 seconds. Any exception is posted to the main thread as action kind 7,
            // and activeJob is cleared either way.
            25 -> {
                val jobRunner = target as JobRunner
                try {
                    val waiting = booleanArrayOf(true)
                    var remaining = 3000
                    while (waiting[0]) {
                        Handler(Looper.getMainLooper()).post(MainThreadAction(
                            6,
                            jobRunner,
                            waiting
                        ))
                        if (--remaining <= 0)
                            throw Exception("Timeout waiting for the job to finish")
                        if (waiting[0])
                            Thread.sleep(200L)
                    }
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post(MainThreadAction(
                        7,
                        jobRunner,
                        e
                    ))
                }
                jobRunner.activeJob = null
            }
            26 -> {
                val subscriptionKey = (target as Map.Entry<*, *>).key as SubscriptionKey
                val taskState = subscriptionKey.state
                // Acts only while the subscription's state is active.
                if (taskState.isActive()) {
                    (taskState.settings as FirebaseMessaging).k()
                }
            }
            // Drains the queue of collected references. Each one with a known identifier loses its
            // identifier and strong-instance entries, and a removeStrongReference message carries
            // that identifier over the binary messenger. releaseTask is then posted again after
            // clearInterval to repeat the sweep. Once stopped, nothing is drained or reposted.
            27 -> {
                val manager = target as InstanceManager
                if (!manager.stopped) {
                    while (true) {
                        val reference = manager.referenceQueue.poll() as TrackedReference? ?: break
                        val identifier = manager.weakReferenceIds.remove(reference)
                        if (identifier != null) {
                            manager.identifiers.remove(identifier)
                            manager.strongInstances.remove(identifier)
                            val removalCallback = RemovalCallback(identifier)
                            val api = manager.listener.api as BinaryMessengerHolder
                            val codec = BinaryMessengerHolder.codec.value as Codec
                            val binaryMessenger = api.binaryMessenger
                            EmojiMetadataRepo(
                                binaryMessenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                codec,
                                null,
                                19
                            ).send(ListHelper.wrap(identifier), ReplyHandler(4, removalCallback))
                        }
                    }
                    manager.handler.postDelayed(manager.releaseTask, manager.clearInterval.toLong())
                }
            }
            28 -> target as NoOpCallback
            else -> {
                // Any other kind cancels the delayed job only if it has neither completed nor been
                // cancelled, then clears pending.
                val delayedJob = target as DelayedJob
                val jobHandle = delayedJob.job
                if (jobHandle != null) {
                    val flagState = jobHandle.state
                    if (!flagState.completed && !flagState.cancelled)
                        jobHandle.cancel()
                }
                delayedJob.pending = null
            }
        }
    }
}
