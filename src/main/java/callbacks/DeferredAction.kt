package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import storage.GarbageCollector
import storage.PersistenceConfig
import transactions.SnapshotTaskHolder
import java.util.concurrent.Callable

/**
 * Kind 4, as a Callable: one garbage collection pass of collector [a] under config [b].
 * Kind 1, as a listener: completes holder [a]'s result from the function's task ([b] is its wrapper).
 */
class DeferredAction(val kind: Int, val a: Any?, val b: Any?) : Callable<Any?>, OnCompleteListener<Any?> {
    override fun call(): Any? = (a as GarbageCollector).collect(b as PersistenceConfig)

    override fun onComplete(task: Task<Any?>) {
        val result = (a as SnapshotTaskHolder).result
        if (task.isSuccessful) result.setResult(task.result) else result.setException(task.exception!!)
    }
}
