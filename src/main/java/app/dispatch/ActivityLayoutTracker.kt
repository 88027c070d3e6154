/*
 * Tracks window layout listeners per activity on top of an optional window layout source, and
 * guards every listener change with one lock that all instances share. The constructor hooks a
 * tracker callback into the source. addListener registers an activity with the source only for its
 * first listener, and later listeners get the last known layout replayed through
 * DelegatingRunnable kind 0. removeListener unregisters an activity once no listener refers to it.
 * When there is no source, or the context is not an activity, callers get an empty layout at once.
 */
package app.dispatch

import lists.EmptyList

import android.app.Activity
import android.content.Context

import callbackexec.CallbackExecutor
import layout.LayoutInfo
import layoutbackend.LayoutBackend
import layoutcallback.LayoutCallback

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ActivityLayoutTracker(component: WindowLayoutSource?) : LayoutBackend {
    /**
     * A null source turns tracking off: addListener then answers with an empty layout and
     * removeListener does nothing.
     */
    val component: LayoutSource? = component
    /**
     * Several entries may share one activity, and each keeps its own executor and last layout.
     */
    val listeners = CopyOnWriteArrayList<LayoutListener>()

    init {
        component?.setLayoutChangeCallback(TrackerCallback(this, 0))
    }

    override fun removeListener(callback: LayoutCallback) {
        lock.withLock {
            if (component == null) {
                return
            }
            // Matching is by callback identity, so a callback added for two activities is removed
            // from both in one call.
            val removed =
                listeners.filter { it.callback === callback }
            listeners.removeAll(removed)
            for (listener in removed) {
                val activity = listener.activity
                // Keep the activity registered while another listener still uses it
                if (listeners.any { it.activity == activity }) {
                    continue
                }
                (component as WindowLayoutSource).unregisterActivity(activity)
            }
        }
    }

    override fun addListener(context: Context, executor: CallbackExecutor, callback: LayoutCallback) {
        val activity = context as? Activity
        val empty = EmptyList.INSTANCE
        if (activity != null) {
            lock.withLock {
                val source = component
                if (source == null) {
                    callback.accept(
                        LayoutInfo(
                            empty
                        )
                    )
                    return@withLock
                }
                // This is checked before the new entry is added, because afterwards the new entry
                // would always match itself.
                val isRegistered = listeners.any { it.activity == activity }
                val listener = LayoutListener(activity, executor, callback)
                listeners.add(listener)
                if (isRegistered) {
                    // Replay the last known layout of the already registered activity
                    listeners.firstOrNull { activity == it.activity }?.lastInfo?.let {
                        // firstOrNull finds an older entry, since the new one was appended last.
                        // If that entry has no layout yet, nothing is replayed.
                        listener.lastInfo = it
                        listener.executor.execute(DelegatingRunnable(0, listener, it))
                    }
                } else {
                    val windowSource = source as WindowLayoutSource
                    val token = activity.window?.attributes?.token
                    if (token != null) {
                        windowSource.registerActivity(token, activity)
                    } else {
                        // Without a window token, registration is left to an attach-state listener
                        // on the decor view.
                        val attachListener = AttachListener(windowSource, activity)
                        activity.window.decorView.addOnAttachStateChangeListener(attachListener)
                    }
                }
            }
        }
        // Contexts that are not activities get the empty layout synchronously, outside the lock.
        if (activity == null) {
            callback.accept(
                LayoutInfo(
                    empty
                )
            )
        }
    }

    companion object {
        @JvmField
        @Volatile
        var instance: ActivityLayoutTracker? = null

        @JvmField
        val lock = ReentrantLock()
    }
}
