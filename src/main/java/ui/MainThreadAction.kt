package ui

import android.util.Log
import jobs.JobRunner

/** A main-thread step of a [JobRunner]'s wait: 6 clears the flag `x[0]` once the job is done, 7 logs the error `x`. */
class MainThreadAction(val kind: Int, val runner: JobRunner, val x: Any?) : Runnable {
    override fun run() {
        if (kind == 6) {
            if (runner.activeJob?.isDone != false) (x as BooleanArray)[0] = false
        } else {
            Log.e("JobRunner", "Waiting for the job failed", x as Throwable)
        }
    }
}
