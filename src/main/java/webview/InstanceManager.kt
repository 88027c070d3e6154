package webview

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.tasks.DispatchRunnable
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/** What the manager tells about removed instances; [api] is the messenger holder. */
class InstanceListener(val api: Any?)

/**
 * Registered with the queue, so the reference is queued once its instance is collected.
 */
class TrackedReference(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

/**
 * Instances shared with the Dart side by identifier. [releaseTask] drops the collected ones and
 * runs again after [clearInterval] ms until [stopped].
 */
class InstanceManager(val listener: InstanceListener, val clearInterval: Int = 3000) {
    /**
     * Volatile so that a stop set on another thread is seen by the next release run.
     */
    @Volatile
    var stopped = false
    val referenceQueue = ReferenceQueue<Any>()
    /**
     * This map and identifiers give lookup in both directions between reference and id.
     */
    val weakReferenceIds = HashMap<TrackedReference, Long>()
    val identifiers = HashMap<Long, TrackedReference>()
    /**
     * Instances held here stay reachable, so their weak references stay uncleared.
     */
    val strongInstances = HashMap<Long, Any>()
    val handler = Handler(Looper.getMainLooper())
    val releaseTask = DispatchRunnable(this, 27)
}

/** Logs a removal that the Dart side did not confirm (no reply, or an error reply). */
class RemovalCallback(val identifier: Long) {
    fun onReply(reply: Any?) {
        // An empty or one-item list passes; null, any other type or a longer list is logged.
        if (reply !is List<*> || reply.size > 1) {
            Log.e("InstanceManager", "Removing the Dart reference $identifier failed: $reply")
        }
    }
}
