package timers

/**
 * A task scheduled on a queue: [source] is what scheduled it, [pending] what is still to fire and
 * [current] what runs when it does.
 */
class ScheduledTaskHolder(val source: Any?, var pending: Any?, var current: Any?) {
    fun markDone() {
        // Only pending is cleared; current keeps its runnable.
        pending = null
    }
}
