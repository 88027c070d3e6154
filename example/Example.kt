package example

import android.app.Activity
import app.dispatch.ActivityLayoutTracker
import app.dispatch.WindowLayoutSource
import executors.LimitedExecutor
import executors.SerialExecutor
import layout.LayoutInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

/** The caller's side: `mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Ends with 2 of 2 permits free and no tasks queued, since every task below runs inline.
     */
    @Test
    fun run() {
        val source = WindowLayoutSource()
        val tracker = ActivityLayoutTracker(source)
        // setup() takes the activity through create, start and resume, so it has a window before
        // the listener is added.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        tracker.addListener(activity, { it.run() }, { println("Listener got display features ${it.displayFeatures}") })
        source.report(activity, LayoutInfo(listOf("fold at x=540")))

        // Runs each task on the calling thread, so each print happens before the next line runs.
        val inline = Executor { it.run() }
        // Two permits, though the inline executor never holds more than one at a time.
        val limited = LimitedExecutor(inline, 2)
        // execute takes a permit and runs kind 22, which gives it back once the task is done.
        limited.execute { println("Kind 22 runs with ${limited.permits.availablePermits()} of 2 permits free") }
        println("After kind 22: ${limited.permits.availablePermits()} of 2 permits free")

        val serial = SerialExecutor(inline)
        // execute queues each task and starts kind 7, which runs them one at a time, in order.
        for (word in listOf("first", "second")) serial.execute { println("Kind 7 ran the $word task") }
        println("Kind 7 left ${serial.queue.size} queued")
    }
}
