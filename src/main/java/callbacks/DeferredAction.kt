package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import storage.GarbageCollector
import storage.PersistenceConfig
import transactions.SnapshotTaskHolder
import java.util.concurrent.Callable

/**
 * Kind 4, as a Callable: one garbage collection pass of collector [target] under config [argument].
 * Kind 1, as a listener: completes holder [target]'s result from the function's task ([argument] is its wrapper).
 */
class DeferredAction(val kind: Int, val target: Any?, val argument: Any?) : Callable<Any?>, OnCompleteListener<Any?> {
    /**
     * Valid only for kind 4; any other target fails the cast.
     */
    override fun call(): Any? = (target as GarbageCollector).collect(argument as PersistenceConfig)

    override fun onComplete(task: Task<Any?>) {
        val result = (target as SnapshotTaskHolder).result
        // The holder's result takes the task's outcome, so its waiters see the same value or
        // failure.
        if (task.isSuccessful) result.setResult(task.result) else result.setException(task.exception!!)
    }
}
