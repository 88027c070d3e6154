/*
 * Bundles many unrelated deferred actions into one Runnable type, so callers can hand any of them
 * to an executor, handler or thread. run() switches on the integer kind, casts target and argument
 * to the types that branch expects, performs the action and returns. The actions include layout
 * delivery for ActivityLayoutTracker, a forced transport upload, image compression, worker-pool
 * bookkeeping, document-store client tasks, stream logging and executor permit release. Many
 * branches report their outcome through a TaskCompletionSource instead of throwing.
 */
package app.dispatch

import typeface.TypefaceBackend

import storeapi.ErrorCode
import storeapi.EventRelay
import storeapi.StoreEvent
import storeapi.StoreException

import client.StoreClient

import transport.TransportImpl
import transport.TransportRuntime

import local.LocalStore
import local.LocalStoreListTask
import local.LocalStoreTask
import storage.SqliteDatabase

import android.app.job.JobParameters
import android.content.Context
import android.util.Log

import remote.HeaderFilter
import remote.NetworkCallback
import remote.NetworkReceiver
import remote.NetworkStatus
import remote.RemoteStore
import remote.StreamStatus

import executors.BoundedExecutor
import executors.LimitedExecutor
import executors.TimedExecutor

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.razorpay.razorpay_flutter.RazorpayDelegate

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import connectivity.NetworkMonitor

import rpc.CallStatus
import rpc.HeaderBlock
import rpc.HeaderKey

import apps.AppHandle
import auth.User
import bundle.BundleMetadata
import channels.MainThreadSink
import compress.CompressReplies
import compress.CompressRequest
import compressconfig.CompressConfig
import compresslog.CompressLog
import compressregistry.FormatRegistry
import exif.ExifReader
import layout.LayoutInfo
import logging.Logger
import messaging.MessageQueue
import messaging.MessageTarget
import messaging.QueuedMessage
import model.DocumentKeys
import observers.StreamListener
import persistence.Persistence
import plugin.PluginInstance
import plugin.ReplyHandler
import priority.Priority
import replies.ReplyCallback
import sending.ForcedSender
import states.States
import storage.TaskState
import workers.WorkItem
import workers.Worker
import workers.WorkerPool

/**
 * The pairing of kind, target and argument is checked only by the casts inside run(). A kind
 * created with the wrong objects fails with ClassCastException when it runs, not when it is built.
 */
class DelegatingRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 hands the stored layout to the listener's callback on whatever thread
                // runs this. ActivityLayoutTracker posts it to the listener's own executor.
                val listener = target as LayoutListener
                val info = argument as LayoutInfo
                listener.callback.accept(info)
                return
            }
            1 -> {
                // Kind 1 always counts down the latch in argument, whether the upload ran, only
                // logged a warning or threw. A thread waiting on the latch is therefore released
                // in every case.
                val sender = target as ForcedSender
                try {
                    val transport = sender.transport
                    if (transport is TransportImpl) {
                        // The upload uses a copy of the transport's base context raised to the
                        // highest priority.
                        val transportContext = transport.baseContext.withPriority(Priority.HIGHEST)
                        TransportRuntime.getInstance().uploader.upload(transportContext, 1)
                    } else {
                        val tag = TypefaceBackend.tagFor("ForcedSender")
                        if (Log.isLoggable(tag, Log.WARN)) {
                            Log.w(tag, "Expected instance of `TransportImpl`, got `$transport`.")
                        }
                    }
                } catch (ignored: Exception) {
                }
                (argument as CountDownLatch).countDown()
                return
            }
            2 -> {
                // Kind 2 reads nine positional entries from the call arguments, so the caller must
                // send them in exactly this order. The EXIF rotation is read only when autoRotate
                // is true, and a read failure leaves it at 0.
                val context = argument as Context
                val request = target as CompressRequest
                val arguments = request.call.arguments as List<*>
                val bytes = arguments[0] as ByteArray
                val minWidth = arguments[1] as Int
                val minHeight = arguments[2] as Int
                val quality = arguments[3] as Int
                val rotate = arguments[4] as Int
                val autoRotate = arguments[5] as Boolean
                val format = arguments[6] as Int
                val keepExif = arguments[7] as Boolean
                val inSampleSize = arguments[8] as Int
                var exifRotation = 0
                if (autoRotate) {
                    try {
                        exifRotation = ExifReader(ByteArrayInputStream(bytes)).getRotationDegrees()
                    } catch (ignored: Exception) {
                    }
                }
                // A quarter turn swaps the target width and height
                var targetWidth = minWidth
                var targetHeight = minHeight
                // For example, a 1080 by 1920 minimum with an EXIF rotation of 90 targets 1920 by
                // 1080.
                if (exifRotation == 90 || exifRotation == 270) {
                    targetWidth = minHeight
                    targetHeight = minWidth
                }
                // An unknown format replies with an unsupported_format error and returns before
                // any output stream is created.
                val handler = FormatRegistry.handlers.get(format)
                if (handler == null) {
                    CompressLog.log("No support format.")
                    CompressReplies.error(request, "unsupported_format", "No handler for format=$format")
                    return
                }
                // The two angles are added without being normalized, so a request rotation of 90
                // plus an EXIF rotation of 270 passes 360 to the handler.
                val rotation = rotate + exifRotation
                val stream = ByteArrayOutputStream()
                try {
                    handler.compress(
                        context,
                        bytes,
                        stream,
                        targetWidth,
                        targetHeight,
                        quality,
                        rotation,
                        keepExif,
                        inSampleSize
                    )
                    // A reply is sent only on success. Any exception becomes an "unknown" error
                    // carrying its message or a fixed fallback, and the stream is closed in every
                    // case.
                    request.reply(stream.toByteArray())
                } catch (e: Exception) {
                    if (CompressConfig.showLog) {
                        e.printStackTrace()
                    }
                    CompressReplies.error(
                        request,
                        "unknown",
                        e.message ?: "compress failed"
                    )
                } finally {
                    stream.close()
                }
                return
            }
            3 -> {
                (target as ReplyCallback?)?.reply(argument)
                return
            }
            4 -> {
                (target as MainThreadSink).delegate.send(argument)
                return
            }
            5 -> {
                (target as MainThreadSink).delegate.send(argument)
                return
            }
            6 -> {
                // Kind 6 runs the item's action first. If the action throws, the worker's current
                // item is not updated and onIdle does not run.
                val worker = target as Worker
                val item = argument as WorkItem
                item.action.run()
                worker.current = item
                worker.onIdle.run()
                return
            }
            7 -> {
                // Kind 7 holds the pool's monitor for the whole step. The idle set is copied
                // before the finished worker joins it, so the loop below re-dispatches only
                // workers that were already idle, after the finished worker is dispatched first.
                val pool = target as WorkerPool
                val worker = argument as Worker
                synchronized(pool) {
                    val idleCopy = HashSet(pool.idleWorkers)

                    pool.busyWorkers.remove(worker)
                    pool.idleWorkers.add(worker)

                    val handle = worker.current?.handle
                    // The key mapping is dropped when the finished item has no handle or its
                    // handle's task state is not active, and only if the item has a key.
                    if (handle == null || !(handle.value as TaskState).isActive()) {
                        if (worker.current?.key() != null) {
                            pool.workersByKey.remove(worker.current?.key())
                        }
                    }

                    pool.dispatch(worker)
                    for (idle in idleCopy) {
                        pool.dispatch(idle)
                    }
                }
                return
            }
            8 -> {
                // Kind 8 sends a StoreException from clearing persistence to the task. Any other
                // exception propagates out of run().
                val source = argument as TaskCompletionSource<Any?>
                val firestore = target as FirebaseFirestore
                try {
                    SqliteDatabase.clearPersistence(firestore.context, firestore.databaseId, firestore.persistenceKey)
                    source.setResult(null)
                } catch (e: StoreException) {
                    source.setException(e)
                }
                return
            }
            9 -> {
                val dispatcher = (target as EventRelay).dispatcher
                dispatcher.sink.deliver(argument as StoreEvent)
                return
            }
            10 -> {
                // Kind 10 still registers the waiter when the network is disabled, and only logs
                // that it will not complete yet.
                val engine = (target as StoreClient).syncEngine
                if (!engine.remoteStore.networkEnabled) {
                    Logger.log(
                        1,
                        "G",
                        "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled."
                    )
                }
                val batchId = engine.localStore.mutationQueue.highestUnacknowledgedBatchId()

                val source = argument as TaskCompletionSource<Any?>
                // A batch id of -1 completes the task at once. Any other id appends the task to
                // that id's list, and the list is created for the first waiter.
                if (batchId == -1) {
                    source.setResult(null)
                } else {
                    val callbacks = engine.pendingWritesCallbacks
                    if (!callbacks.containsKey(batchId)) {
                        callbacks.put(batchId, ArrayList<Any?>())
                    }
                    (callbacks.get(batchId) as MutableList<Any?>).add(source)
                }
                return
            }
            11 -> {
                // Kind 11 asserts that the sync engine exists before anything else. The
                // local-store work below runs only when the new user differs from the current one,
                // but the stream restart further down runs for every credential change.
                val client = target as StoreClient
                Persistence.hardAssert(
                    "SyncEngine not yet initialized",
                    client.syncEngine != null
                )
                val user = argument as User
                Logger.log(
                    1,
                    "FirestoreClient",
                    "Credential changed. Current user: %s",
                    user.uid
                )
                val engine = client.syncEngine
                val userChanged = !engine.currentUser.equals(user)
                engine.currentUser = user
                if (userChanged) {
                    // Cancel the pending-write waiters of the previous user
                    val callbacks = engine.pendingWritesCallbacks
                    // Every waiter of every batch id fails with CANCELLED before the map is
                    // emptied, so none is left pending.
                    val entries = callbacks.entries.iterator()
                    while (entries.hasNext()) {
                        for (source in entries.next().value as List<TaskCompletionSource<Any?>>) {
                            source.setException(
                                StoreException(
                                    "'waitForPendingWrites' task is cancelled due to User change.",
                                    ErrorCode.CANCELLED
                                )
                            )
                        }
                    }
                    callbacks.clear()

                    val localStore = engine.localStore
                    // Batches are read once before switchUser and again after the two start
                    // transactions, which run in this order. Keys from both reads are collected so
                    // that documents touched by either user's pending mutations are re-read and
                    // emitted.
                    val oldBatches = localStore.mutationQueue.allBatches()
                    localStore.switchUser(user)

                    val indexTask = LocalStoreTask(localStore, 0)
                    val persistence = localStore.persistence
                    persistence.runTransaction("Start IndexManager", indexTask)
                    persistence.runTransaction(
                        "Start MutationQueue",
                        LocalStoreTask(localStore, 1)
                    )

                    val newBatches = localStore.mutationQueue.allBatches()
                    // Collect the keys touched by the old and the new user's batches
                    var keys = DocumentKeys.EMPTY
                    for (batches in Arrays.asList(oldBatches, newBatches)) {
                        for (batch in batches) {
                            for (mutation in batch.mutations) {
                                // keys is reassigned because insert returns a new collection
                                // rather than changing the old one.
                                keys = keys.insert(mutation.key)
                            }
                        }
                    }
                    engine.emitChanges(localStore.documents.getDocuments(keys), null)
                }

                val remoteStore = engine.remoteStore
                // The order is: clear the enabled flag, stop both streams, set the retry timer
                // state, reset each stream's backoff, then start the streams.
                if (remoteStore.networkEnabled) {
                    Logger.log(
                        1,
                        "RemoteStore",
                        "Restarting streams for new credential."
                    )
                    remoteStore.networkEnabled = false
                    remoteStore.stopStreams()
                    remoteStore.retryTimer.setState(1)
                    remoteStore.writeStream.resetBackoff()
                    remoteStore.watchStream.resetBackoff()
                    remoteStore.startStreams()
                }
                return
            }
            12 -> {
                val localStore = (target as StoreClient).localStore
                // Kind 12 passes the argument list to a list task that runs inside one "Configure
                // indexes" transaction.
                val task = LocalStoreListTask(
                    localStore,
                    argument as List<*>,
                    1
                )
                localStore.persistence.runTransaction("Configure indexes", task)
                return
            }
            13 -> {
                (target as LocalStore).bundleStore.saveMetadata(argument as BundleMetadata)
                return
            }
            14 -> {
                (target as LocalStore).mutationQueue.setStreamToken(argument as com.google.protobuf.ByteString)
                return
            }
            15 -> {
                val listener = target as StreamListener
                // Kind 15 does no header work at all unless debug logging is enabled.
                if (Logger.isDebugEnabled()) {
                    val headerValues = HashMap<String, String?>()
                    val headers = argument as HeaderBlock
                    val headerNames: Set<String>

                    if (headers.size == 0) {
                        headerNames = Collections.emptySet()
                    } else {
                        val names = HashSet<String>(headers.size)
                        for (i in 0 until headers.size) {
                            // The deprecated String(bytes, hibyte) constructor with hibyte 0 maps
                            // each byte to the char of the same value, with no charset decoding.
                            names.add(java.lang.String(headers.nameBytes(i), 0).toString())
                        }
                        headerNames = Collections.unmodifiableSet(names)
                    }
                    for (name in headerNames) {
                        // Only names whose English-locale lowercase form is in loggedHeaders are
                        // looked up. If none match, nothing is logged.
                        if (HeaderFilter.loggedHeaders.contains(name.lowercase(Locale.ENGLISH))) {
                            headerValues[name] = headers.get(HeaderKey(name, HeaderBlock.ASCII_MARSHALLER)) as String?
                        }
                    }
                    if (headerValues.isNotEmpty()) {
                        val stream = listener.stream
                        // The stream is identified by its class's simple name and its identity
                        // hash code printed in hex.
                        Logger.log(
                            1,
                            stream.javaClass.simpleName,
                            "(%x) Stream received headers: %s",
                            System.identityHashCode(stream),
                            headerValues
                        )
                    }
                }
                return
            }
            16 -> {
                val listener = target as StreamListener
                val status = argument as CallStatus
                val stream = listener.stream
                // Kind 16 logs an OK status at debug level and any other status as a warning. In
                // both cases it then asserts the stream was started and closes it with the Error
                // state and the received status.
                if (status.isOk()) {
                    Logger.debug(
                        stream.javaClass.simpleName,
                        "(%x) Stream closed.",
                        System.identityHashCode(stream)
                    )
                } else {
                    Logger.warn(
                        stream.javaClass.simpleName,
                        "(%x) Stream closed with status: %s.",
                        System.identityHashCode(stream),
                        status
                    )
                }
                Persistence.hardAssert(
                    "Can't handle server close on non-started stream!",
                    stream.isStarted()
                )
                stream.close(StreamStatus.Error, status)
                return
            }
            17 -> {
                (target as NetworkMonitor).connectivityManager
                    .unregisterNetworkCallback(argument as NetworkCallback)
                return
            }
            18 -> {
                (target as NetworkMonitor).context
                    .unregisterReceiver(argument as NetworkReceiver)
                return
            }
            19 -> {
                val remoteStore = target as RemoteStore
                val networkStatus = argument as NetworkStatus
                val isReachable = networkStatus == NetworkStatus.REACHABLE
                val timer = remoteStore.retryTimer
                // A restart is skipped when the status is REACHABLE and the timer state matches 2,
                // when it is UNREACHABLE and the state matches 3, or when the network is disabled.
                // For example, REACHABLE with a state matching 3 and the network enabled restarts
                // the streams.
                if ((!isReachable || !States.matches(timer.state, 2)) &&
                    (networkStatus != NetworkStatus.UNREACHABLE || !States.matches(timer.state, 3)) &&
                    remoteStore.networkEnabled
                ) {
                    Logger.log(
                        1,
                        "RemoteStore",
                        "Restarting streams for network reachability change."
                    )
                    remoteStore.networkEnabled = false
                    remoteStore.stopStreams()
                    timer.setState(1)
                    remoteStore.writeStream.resetBackoff()
                    remoteStore.watchStream.resetBackoff()
                    remoteStore.startStreams()
                }
                return
            }
            20 -> {
                (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
                return
            }
            21 -> {
                // Kind 21 stores the callable's result in the task. On failure it stores the
                // exception in the task and also rethrows it wrapped in a RuntimeException to the
                // thread that runs this.
                val source = target as TaskCompletionSource<Any?>
                val callable = argument as Callable<Any?>
                try {
                    source.setResult(callable.call())
                    return
                } catch (th: Exception) {
                    source.setException(th)
                    throw RuntimeException(th)
                }
            }
            22 -> {
                val executor = target as LimitedExecutor
                try {
                    (argument as Runnable).run()
                } finally {
                    // One permit is returned for each task that ends, even by throwing.
                    executor.permits.release()
                }
                return
            }
            23 -> {
                val executor = target as TimedExecutor
                // Kind 23 records the start time in epoch milliseconds before the task runs, so
                // the timestamp is set even if the task throws.
                executor.lastRunTime = Date().time
                (argument as Runnable).run()
                return
            }
            24 -> {
                val executor = target as BoundedExecutor
                try {
                    (argument as Runnable).run()
                } finally {
                    // Kind 24 releases the semaphore in finally, as kind 22 does, so the permit
                    // returns even when the task throws.
                    executor.semaphore.release()
                }
                return
            }
            25 -> {
                // Kind 25 only passes the delegate and the string to that static helper.
                RazorpayDelegate.a(target as RazorpayDelegate, argument as String)
                return
            }
            26 -> {
                val queue = target as MessageQueue
                // Kind 26 does not deliver the message here. It wraps the message with its queue
                // and posts it to the queue's handler, so delivery happens later on that handler's
                // thread.
                val message = QueuedMessage(argument as MessageTarget, queue)
                queue.handler.post(message)
                return
            }
            27 -> {
                val source = argument as TaskCompletionSource<Any?>
                val plugin = target as PluginInstance
                try {
                    plugin.shutdown()
                    // The cache is cleared only after shutdown returns. If shutdown throws, the
                    // cache is kept and the task fails with that exception.
                    PluginInstance.cachedInstances.clear()
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
                return
            }
            28 -> {
                val name = target as String
                val source = argument as TaskCompletionSource<Any?>
                try {
                    val app = AppHandle.getInstance(name)
                    try {
                        // An IllegalStateException from delete is ignored and still counts as
                        // success. A failed lookup of the named app fails the task.
                        app.delete()
                    } catch (e: IllegalStateException) {
                    }
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
                return
            }
            else -> {
                // Any other kind sets the logger level to 1 for a true target and to 2 for false.
                // A null target makes the non-null assertion throw, and that exception is reported
                // through the reply handler like any other failure.
                val enable = target as Boolean?
                val reply = argument as ReplyHandler
                try {
                    if (enable!!) {
                        Logger.level = 1
                    } else {
                        Logger.level = 2
                    }
                    reply.success(null)
                } catch (e: Exception) {
                    TypefaceBackend.reportError(reply, e)
                }
                return
            }
        }
    }
}
