package coroutines

import flags.FlagState

/** A [job] with something [pending] for it. */
class DelayedJob(var job: Job?, var pending: Any?)

class Job {
    val state = FlagState()

    /**
     * Only sets the flag; whoever runs the job has to check it.
     */
    fun cancel() {
        state.cancelled = true
    }
}
