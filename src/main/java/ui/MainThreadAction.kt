package ui

import android.util.Log
import jobs.JobRunner

/** A main-thread step of a [JobRunner]'s wait: 6 clears the flag `argument[0]` once the job is done, 7 logs the error `argument`. */
class MainThreadAction(val kind: Int, val runner: JobRunner, val argument: Any?) : Runnable {
    override fun run() {
        if (kind == 6) {
            // `!= false` also holds with no active job, so a null job clears the flag as well.
            if (runner.activeJob?.isDone != false) (argument as BooleanArray)[0] = false
        } else {
            Log.e("JobRunner", "Waiting for the job failed", argument as Throwable)
        }
    }
}
