package actions

import controllers.WorkController
import storage.IndexBackfiller
import java.util.concurrent.Callable

/** A job bound to [target]: 11 is one backfill pass (its count is the result), 17 the controller's work. */
class BoundAction(val target: Any?, val kind: Int) : Runnable, Callable<Any?> {
    /**
     * The target's type must match the kind: a mismatch throws ClassCastException, and an unknown
     * kind throws IllegalArgumentException.
     */
    override fun call(): Any? = when (kind) {
        11 -> (target as IndexBackfiller).backfill()
        17 -> (target as WorkController).work.run()
        else -> throw IllegalArgumentException("Unknown kind $kind")
    }

    /**
     * As a Runnable, the result of call is dropped.
     */
    override fun run() {
        call()
    }
}
