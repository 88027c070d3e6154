package app.tasks

import actions.BoundAction

import activity.DrawReporter
import activity.OneShotAction

import android.content.SharedPreferences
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

import flags.FlagState

import fonts.FontInfo

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.q_2

import java.nio.MappedByteBuffer
import java.util.ArrayDeque
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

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
import remote.RetryTimer
import remote.StreamAction
import remote.StreamStatus
import remote.StreamWrapper

import replies.ReplyHandler

import runners.SerialRunner

import scheduling.TaskFunction
import scheduling.TimerKind
import scheduling.WorkQueue

import storage.CollectionResult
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

import work.QueuedTask

/**
 * Runs the task selected by [kind] against [target].
 */
class DispatchRunnable(val target: Any?, val kind: Int) : java.lang.Runnable {

    constructor(kind: Int, target: Any?, extra: Any?) : this(target, kind)

    private fun loadEmojiMetadata() {
        val dispatchRunnable = target as FontMetadataLoader


        // The early return when no callback is registered skips the whole font load; the check
        // holds the lock only briefly so the slow work below runs unlocked.
        synchronized(dispatchRunnable.lock) {
            if (dispatchRunnable.callback == null) {
                return
            }
        }
        try {
                val fontInfo = dispatchRunnable.retrieveFontInfo()
                val i = fontInfo.resultCode
                var e2 = i == 2
                if (e2) {
                    synchronized(dispatchRunnable.lock) { }
                }
                // Any result code other than 0 is a failure, including 2, after the empty
                // synchronized block above.
                e2 = i != 0

                if (e2)
                    throw java.lang.RuntimeException("fetchFonts result is not OK. ($i)")

                val metadataRepo: EmojiMetadataRepo
                try {
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")

                    val context = dispatchRunnable.context
                    val fontInfos = arrayOf<FontInfo>(fontInfo)

                    Trace.beginSection(TraceNames.truncate("TypefaceCompat.createFromFontInfo"))
                    val typeface: Typeface?
                    try {
                        typeface = TypefaceFactory.impl.create(context, fontInfos, 0)
                    } finally {
                        Trace.endSection()
                    }

                    val open3: MappedByteBuffer? = LoaderSupport.mapFont(dispatchRunnable.context, fontInfo.uri)

                    // Both the mapped font buffer and the typeface must exist; either one missing
                    // reports the same failure through the catch below.
                    if (open3 == null || typeface == null) {
                        throw java.lang.RuntimeException("Unable to open file.")
                    }

                    try {
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        metadataRepo = EmojiMetadataRepo(typeface, androidx.emoji2.text.MetadataListReader.read(open3))
                    } finally {
                        Trace.endSection()
                    }
                } finally {
                    // Closes the buildTypeface section.
                    Trace.endSection()
                }

                // The callback is read again under the lock because it may have been cleared while
                // the font was loading; a cleared callback means the result is dropped.
                synchronized(dispatchRunnable.lock) {
                    val loaderCallback = dispatchRunnable.callback
                    if (loaderCallback != null) {
                        loaderCallback.onLoaded(metadataRepo)
                    }
                }
                // cleanUp runs on both success and failure paths, so every load ends with it
                // exactly once.
                dispatchRunnable.cleanUp()
        } catch (th: Throwable) {
                synchronized(dispatchRunnable.lock) {
                    val failureCallback = dispatchRunnable.callback
                    if (failureCallback != null) {
                        failureCallback.onFailed(th)
                    }
                }

                dispatchRunnable.cleanUp()
        }
    }

    override fun run() {
        var z = false
        var keySet: Map<*, *>? = null
        when (kind) {
            0 -> {
                val hVar = target as UserMetadata
                var reference: String? = null
                // The marked flag means the user id changed since the last write; reading it and
                // clearing the mark under one lock means each change is written at most once, and
                // the store write itself happens outside the lock.
                synchronized(hVar.userId as AtomicMarkableReference<*>) {
                    val atomicMarkableReference = hVar.userId as AtomicMarkableReference<String?>
                    z = atomicMarkableReference.isMarked
                    if (z) {
                        reference = atomicMarkableReference.reference
                        atomicMarkableReference.set(reference, false)
                    }
                }
                if (z) {
                    (hVar.store as MetadataStore).writeUserId(hVar.sessionId as String, reference)
                }
            }
            1 -> {
                val uVar = target as KeysMap
                (uVar.pendingWrite as AtomicReference<Any?>).set(null)
                synchronized(uVar) {
                    val atomicMarkableReference2 = uVar.keys as AtomicMarkableReference<KeyValues?>
                    z = atomicMarkableReference2.isMarked
                    if (z) {
                        val keyValues = atomicMarkableReference2.reference as KeyValues
                        // The entries are copied under the key values' own lock, so the store
                        // receives a stable unmodifiable snapshot even if keys change during the
                        // write.
                        synchronized(keyValues) { keySet = Collections.unmodifiableMap(HashMap(keyValues.entries)) }
                        val reference2 = atomicMarkableReference2.reference
                        atomicMarkableReference2.set(reference2, false)
                    }
                }
                if (z) {
                    val hVar2 = uVar.metadata as UserMetadata
                    (hVar2.store as MetadataStore).writeKeyData(hVar2.sessionId as String, keySet, uVar.isInternal)
                }
            }
            2 -> (target as PendingCall).dispatch()
            3 -> (target as CallbackHolder).callback.complete()
            4 -> {
                val taskQueueOwner = target as TaskQueueOwner
                while (true) {
                    val arrayDeque = taskQueueOwner.pendingTasks
                    // Draining stops as soon as a task becomes active, so a queued task that
                    // starts an active task pauses the queue until this runs again.
                    if (arrayDeque.isEmpty() || taskQueueOwner.activeTask != null) {
                        break
                    } else {
                        (arrayDeque.get(0) as QueuedTask).runnable.run()
                        // The head is removed only after it has run; if it throws, it stays at the
                        // front of the queue.
                        arrayDeque.removeAt(0)
                    }
                }
            }
            5 -> loadEmojiMetadata()
            6 -> {
                val taskHolder = target as SnapshotTaskHolder
                val trackedRequest = taskHolder.stream as StreamWrapper
                val snapshotWrapper = SnapshotWrapper(trackedRequest.backend)
                val task =
                    (taskHolder.function as TaskFunction).apply(snapshotWrapper) as Task<Any?>
                task.addOnCompleteListener(
                    (taskHolder.queue as WorkQueue).executor,
                    DeferredAction(1, taskHolder, snapshotWrapper)
                )
            }
            7 -> {
                val serialExecutor = target as SerialExecutor
                val executor = serialExecutor.executor as Executor
                val concurrentLinkedQueue = serialExecutor.queue as ConcurrentLinkedQueue<java.lang.Runnable>
                val atomicBoolean = serialExecutor.running as AtomicBoolean
                // Only the caller that flips running from false to true drains; a concurrent call
                // that loses the race returns at once and relies on the winner's finally block to
                // reschedule.
                if (atomicBoolean.compareAndSet(false, true)) {
                    try {
                        // Runs at most one queued runnable per pass, so a long queue is spread
                        // over several executor submissions instead of holding one thread.
                        val runnable = concurrentLinkedQueue.poll()
                        runnable?.run()
                    } finally {
                        // The flag is cleared before the emptiness check, so a runnable enqueued
                        // during the pass either sees the flag free and starts its own drain or is
                        // caught by the reschedule below.
                        atomicBoolean.set(false)
                        if (!concurrentLinkedQueue.isEmpty()) {
                            executor.execute(DispatchRunnable(serialExecutor, 7))
                        }
                    }
                }
            }
            8 -> (target as OperationRunner).execute(null)
            9 -> {
                val scheduledTask = target as ScheduledTaskHolder
                val eVar2 = scheduledTask.source as IndexBackfiller

                // After each backfill pass the next one is rescheduled on the work queue, so
                // backfilling repeats at backfillDelay intervals; an exception here stops the
                // cycle.
                val l = eVar2.persistence.runTransaction("Backfill Indexes", BoundAction(eVar2, 11)) as Int
                Logger.log(1, "IndexBackfiller", "Documents written: %s", l)
                scheduledTask.current = (scheduledTask.pending as WorkQueue).schedule(TimerKind.INDEX_BACKFILL, IndexBackfiller.backfillDelay, DispatchRunnable(scheduledTask, 9))
            }
            10 -> {
                val eVar3 = target as TaskState
                val collector = eVar3.collector as GarbageCollector
                val persistenceConfig = eVar3.settings as PersistenceConfig

                val presult = collector.persistence.runTransaction("Collect garbage", DeferredAction(4, collector, persistenceConfig)) as CollectionResult
                eVar3.started = true
                // Garbage collection reschedules itself in the same way at collectionInterval, and
                // started marks that at least one collection has run.
                eVar3.handle = (eVar3.queue as WorkQueue).schedule(TimerKind.GARBAGE_COLLECTION, PersistenceConfig.collectionInterval, DispatchRunnable(eVar3, 10))
            }
            11 -> {
                val pVar = target as MigrationTask
                val zArr = arrayOf(false)
                val sqliteDatabase = pVar.database as SqliteDatabase

                val persistenceConfigHolder = sqliteDatabase.query("SELECT migration_name FROM data_migrations")
                persistenceConfigHolder.forEachRow(RowFlagSetter(zArr, 1))
                // The flag is set by the row visitor when the overlay migration is listed; without
                // it the migration is skipped entirely.
                if (zArr.get(0)) {
                    val hashSet = HashSet<Any?>()
                    val cursor = sqliteDatabase.query("SELECT DISTINCT uid FROM mutation_queues").openCursor()
                    try {
                        while (cursor.moveToNext()) {
                            hashSet.add(cursor.getString(0))
                        }
                    } catch (th: Throwable) {
                        if (cursor != null) {
                            try {
                                cursor.close()
                            } catch (th2: Throwable) {
                                th.addSuppressed(th2)
                            }
                        }
                        throw th
                    }
                    cursor.close()
                    // For each distinct user, every key touched by that user's queued change
                    // batches is collected, and overlays are rebuilt from the current documents
                    // for those keys.
                    for (u in hashSet) {
                        val t = User(u as String)
                        val j = sqliteDatabase.queueFor(t, sqliteDatabase.indexFor(t))
                        val hashSet2 = HashSet<Any?>()
                        val arrayList = j.allBatches().iterator()
                        while (true) {
                            if (!arrayList.hasNext()) break
                            hashSet2.addAll((arrayList.next() as MutationBatch).keys())
                        }
                        val b = sqliteDatabase.cacheFor(t)
                        val persistenceConfigHolder2 = sqliteDatabase.indexFor(t)
                        val documents = sqliteDatabase.documents
                        OverlayBuilder(
                            documents,
                            j,
                            b,
                            persistenceConfigHolder2
                        ).build(documents.getDocuments(hashSet2))
                    }
                    // The migration row is deleted only after all users are processed, so an
                    // interrupted run repeats the rebuild on the next start.
                    sqliteDatabase.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            12 -> ((((target as EngineHolder).engine.flutterJni) as FlutterJNI)).prefetchDefaultFontManager()
            13 -> {
                val lifecycleOwner = target as ProcessLifecycleOwner
                val i2: Int = lifecycleOwner.resumedCounter
                val registry = lifecycleOwner.registry

                // ON_PAUSE is dispatched only when no activity is resumed, and ON_STOP only after
                // a pause was sent and no activity is started, keeping events in lifecycle order.
                if (i2 == 0) {
                    lifecycleOwner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    lifecycleOwner.stopSent = true
                }
            }
            14 -> {
                val streamCallback = target as StreamListener
                val dVar = streamCallback.stream as AbstractStream
                Logger.debug(
                    dVar.javaClass.simpleName,
                    "(%x) Stream is open",
                    Integer.valueOf(System.identityHashCode(dVar))
                )
                dVar.state = StreamStatus.Open
                dVar.backoff.reset()
                // The health timer is created only once per open stream; reopening keeps the
                // existing timer.
                if (dVar.healthTimer == null) {
                    dVar.healthTimer = dVar.workQueue.schedule(dVar.timerKind, AbstractStream.healthCheckDelay, StreamAction(dVar, 1))
                }
            }
            15 -> {
                val dVar2 = target as RetryTimer
                dVar2.timeoutTask = null
                LoaderSupport.checkState(
                    "Timer should be canceled if we transitioned to a different state.",
                    dVar2.state == 1
                )
                dVar2.report("Backend didn't respond within 10 seconds\n")
                dVar2.setState(3)
            }
            16 -> {
                val kVar = target as WorkController
                val dVar3 = kVar.runner as SerialRunner
                dVar3.submit(BoundAction(kVar, 17))
            }
            17 -> {
                val th4 = target as Throwable
                // OutOfMemoryError is rethrown as the same error type, with the original as cause,
                // so handlers matching memory errors still catch it.
                if (th4 is OutOfMemoryError) {
                    val outOfMemoryError = OutOfMemoryError(
                        "Firestore (25.1.4) ran out of memory. Check your queries to " +
                                "make sure they are not loading an excessive amount of data."
                    )
                    outOfMemoryError.initCause(th4)
                    throw outOfMemoryError
                }
                throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", th4)
            }
            18 -> {
                val kVar2 = target as ScheduledTaskHolder
                (kVar2.source as WorkQueue).verifyOnQueue()
                // The action runs only if the scheduled future is still recorded, so a cancelled
                // or already-fired timer does not run twice.
                if ((kVar2.pending as ScheduledFuture<*>?) != null) {
                    kVar2.markDone()
                    (kVar2.current as java.lang.Runnable).run()
                }
            }
            19 -> {
                val oneShotAction = target as OneShotAction
                val runnable2 = oneShotAction.action
                if (runnable2 != null) {
                    runnable2.run()
                    // The action is cleared after running, so later dispatches of the same holder
                    // do nothing.
                    oneShotAction.action = null
                }
            }
            20 -> DrawReporter.report(target as DrawReporter)
            21 -> (target as q_2).h(false)
            22 -> {
                val oVar = target as PersistedQueue
                // Items are joined with the separator after each one, including the last, so three
                // items a, b, c with separator "," are stored as "a,b,c,"; commit writes
                // synchronously while the queue lock is held.
                synchronized(oVar.items as ArrayDeque<String?>) {
                    val edit = (oVar.preferences as SharedPreferences).edit()
                    val str = oVar.key as String
                    val sb = StringBuilder()
                    val it = (oVar.items as ArrayDeque<String?>).iterator()
                    while (it.hasNext()) {
                        sb.append(it.next())
                        sb.append(oVar.separator as String)
                    }
                    edit.putString(str, sb.toString()).commit()
                }
            }
            23 -> {
                val i3 = target as ServiceRequest
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + i3.intent.action + " finishing."
                )
                i3.completion.trySetResult(null)
            }
            24 -> (target as ReplyImpl).reply(null)
            25 -> {
                val dVar3 = target as JobRunner
                try {
                    val param0Finished = BooleanArray(1)
                    param0Finished[0] = true
                    // The loop posts a check to the main thread and sleeps 200 ms between tries,
                    // so 3000 tries allow roughly ten minutes before the timeout is thrown.
                    var remaining = 3000
                    while (param0Finished[0]) {
                        Handler(Looper.getMainLooper()).post(MainThreadAction(
                            6,
                            dVar3,
                            param0Finished
                        ))
                        if (--remaining <= 0)
                            throw java.lang.Exception("Timeout waiting for the job to finish")
                        if (param0Finished[0])
                            java.lang.Thread.sleep(200L)
                    }
                } catch (e3: java.lang.Exception) {
                    Handler(Looper.getMainLooper()).post(MainThreadAction(
                        7,
                        dVar3,
                        e3
                    ))
                }
                // The active job is cleared whether the wait finished or failed.
                dVar3.activeJob = null
            }
            26 -> {
                val str2 = (target as java.util.Map.Entry<*, *>).key as SubscriptionKey
                val taskState = str2.state
                if (taskState.isActive()) {
                    (taskState.settings as FirebaseMessaging).k()
                }
            }
            27 -> {
                val cVar = target as InstanceManager
                if (!cVar.stopped) {
                    while (true) {
                        // Polls every reference already enqueued by the collector, removing its id
                        // from all maps and telling the Dart side to drop the strong reference.
                        val bVar = cVar.referenceQueue.poll() as TrackedReference? ?: break
                        val remove = cVar.weakReferenceIds.remove(bVar) as Long?
                        if (remove != null) {
                            cVar.identifiers.remove(remove)
                            cVar.strongInstances.remove(remove)
                            val a4 = cVar.listener
                            val remove2: Long = remove
                            val removalCallback = RemovalCallback(remove2)
                            val api = a4.api as BinaryMessengerHolder
                            val codec = BinaryMessengerHolder.codec.value as Codec
                            val binaryMessenger = api.binaryMessenger
                            EmojiMetadataRepo(
                                binaryMessenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                codec,
                                null,
                                19
                            ).send(ListHelper.wrap(remove), ReplyHandler(4, removalCallback))
                        }
                    }
                    // Cleanup reschedules itself after clearInterval until the manager is stopped.
                    cVar.handler.postDelayed(cVar.releaseTask, cVar.clearInterval.toLong())
                }
            }
            28 -> target as NoOpCallback
            else -> {
                val nVar = target as DelayedJob
                val jobHandle = nVar.job
                if (jobHandle != null) {
                    val flagState = jobHandle.state as FlagState
                    // Only a job still running is cancelled; the pending field is cleared in every
                    // case.
                    if (!flagState.completed && !flagState.cancelled)
                        jobHandle.cancel()
                }
                nVar.pending = null
            }
        }
    }
}
