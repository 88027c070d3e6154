package jobs

import java.util.concurrent.Future

/** Runs one job at a time; [activeJob] is the one still to finish. */
class JobRunner {
    /**
     * Volatile, so other threads see a job that was replaced or cleared.
     */
    @Volatile
    var activeJob: Future<*>? = null
}
