// Stand-in for the device's window extension: keeps the registered activities and passes a layout it is given on.
package app.dispatch

import android.app.Activity
import android.os.IBinder
import layout.LayoutInfo

open class WindowLayoutSource : LayoutSource {
    val registered = ArrayList<Activity>()
    var callback: TrackerCallback? = null

    override fun setLayoutChangeCallback(callback: TrackerCallback) {
        this.callback = callback
    }

    fun registerActivity(token: IBinder, activity: Activity) {
        registered.add(activity)
    }

    fun unregisterActivity(activity: Activity) {
        registered.remove(activity)
    }

    fun report(activity: Activity, info: LayoutInfo) {
        if (activity in registered) callback?.onLayoutChanged(activity, info)
    }
}
