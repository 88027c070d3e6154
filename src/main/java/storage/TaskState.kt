package storage

/**
 * The state of a repeating task: what it works on ([collector], [settings], [queue]), whether it
 * has started and the handle of its next run. It is active once started.
 */
class TaskState(val collector: Any?, val settings: Any?, val queue: Any?) {
    var started = false
    var handle: Any? = null

    /**
     * Same as started; there is no separate stopped state.
     */
    fun isActive(): Boolean = started
}
