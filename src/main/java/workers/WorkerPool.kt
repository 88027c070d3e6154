package workers

import app.dispatch.DelegatingRunnable
import java.util.concurrent.Executor

/** A queued job: its [action], the [handle] whose value is its task state, and its key. */
class WorkItem(val action: Runnable, val handle: Lazy<Any?>?, private val key: Any?) {
    fun key(): Any? = key
}

/** A worker of [pool]; [current] is the last item it ran, [onIdle] hands it back to the pool. */
class Worker(pool: WorkerPool) {
    var current: WorkItem? = null
    val onIdle: Runnable = DelegatingRunnable(7, pool, this)
}

/** Runs queued items on [size] workers, never two items of one key at once. */
class WorkerPool(private val executor: Executor, size: Int) {
    val queue = ArrayDeque<WorkItem>()
    val idleWorkers = HashSet<Worker>()
    val busyWorkers = HashSet<Worker>()
    /**
     * Maps a key to the worker last given that key. Nothing here removes entries, so a key may
     * point to an idle worker.
     */
    val workersByKey = HashMap<Any?, Any?>()

    init {
        repeat(size) { idleWorkers.add(Worker(this)) }
    }

    @Synchronized
    fun submit(item: WorkItem) {
        queue.add(item)
        // Iterates over a copy, since dispatch removes from idleWorkers.
        HashSet(idleWorkers).forEach(::dispatch)
    }

    /** Gives [worker], if idle, the first queued item whose key no busy worker holds, and runs it. */
    @Synchronized
    fun dispatch(worker: Worker) {
        if (worker !in idleWorkers) return
        // A key is free when its recorded worker is idle or absent. Null keys are never recorded,
        // so null-key items never wait.
        val item = queue.firstOrNull { workersByKey[it.key()] !in busyWorkers } ?: return
        queue.remove(item)
        idleWorkers.remove(worker)
        busyWorkers.add(worker)
        item.key()?.let { workersByKey[it] = worker }
        // Called under the pool's monitor, so a direct executor runs the item while holding it.
        executor.execute(DelegatingRunnable(6, worker, item))
    }
}
