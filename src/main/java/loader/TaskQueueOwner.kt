package loader

import work.QueuedTask

/** Tasks waiting to run; they run only while no [activeTask] is set. */
class TaskQueueOwner {
    val pendingTasks = ArrayList<QueuedTask>()
    /**
     * Null means nothing is running, so a pending task may start.
     */
    var activeTask: Any? = null
}
