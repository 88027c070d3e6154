/*
 * Makes an activity's fully-drawn report happen at most once per reporter, using the reporter
 * object itself as the lock for the check and the set.
 */
package activity

import android.app.Activity

/** Reports [activity] fully drawn, once. */
class DrawReporter(private val activity: Activity) {
    private var reported = false

    companion object {
        fun report(reporter: DrawReporter) = synchronized(reporter) {
            if (!reporter.reported) {
                reporter.reported = true
                reporter.activity.reportFullyDrawn()
            }
        }
    }
}
