package app.dispatch

import android.app.Activity
import android.view.View
import callbackexec.CallbackExecutor
import layout.LayoutInfo
import layoutcallback.LayoutCallback
import kotlin.concurrent.withLock

interface LayoutSource {
    fun setLayoutChangeCallback(callback: TrackerCallback)
}

class LayoutListener(val activity: Activity, val executor: CallbackExecutor, val callback: LayoutCallback) {
    var lastInfo: LayoutInfo? = null
}

/** What the source calls when an activity's layout changes (kind 0 is the only kind). */
class TrackerCallback(val tracker: ActivityLayoutTracker, val kind: Int) {
    fun onLayoutChanged(activity: Activity, info: LayoutInfo) {
        ActivityLayoutTracker.lock.withLock {
            for (listener in tracker.listeners) {
                // Only the reporting activity's listeners get the info, and each of that
                // activity's listeners gets it.
                if (listener.activity == activity) {
                    // Stored before dispatch, so lastInfo holds the newest info even if the
                    // executor runs the callback later.
                    listener.lastInfo = info
                    listener.executor.execute(DelegatingRunnable(0, listener, info))
                }
            }
        }
    }
}

/** Registers an activity once its decor view attaches and its window token is known. */
class AttachListener(val source: WindowLayoutSource, val activity: Activity) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        activity.window.attributes.token?.let { source.registerActivity(it, activity) }
        // Removed after the first attach, so there is at most one registration attempt, and none
        // when the token is null.
        v.removeOnAttachStateChangeListener(this)
    }

    override fun onViewDetachedFromWindow(v: View) {}
}
