package scheduling

import com.google.android.gms.tasks.Task
import transactions.SnapshotWrapper

/** A transaction's function: works on the wrapper and returns the task of its result. */
fun interface TaskFunction {
    /**
     * Returns a task rather than a value, so the function's work may finish later.
     */
    fun apply(wrapper: SnapshotWrapper): Task<Any?>
}
