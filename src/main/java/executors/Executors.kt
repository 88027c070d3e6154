package executors

import app.dispatch.DelegatingRunnable
import app.tasks.DispatchRunnable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/** Runs at most [limit] tasks on [executor] at once; execute waits for a permit. */
class LimitedExecutor(private val executor: Executor, limit: Int) : Executor {
    /**
     * Public, so callers can read how many permits are free.
     */
    val permits = Semaphore(limit)

    override fun execute(command: Runnable) {
        // Blocks the caller, not a worker, while all permits are taken.
        permits.acquire()
        executor.execute(DelegatingRunnable(22, this, command))
    }
}

/** Like [LimitedExecutor], with its permits in [semaphore]. */
class BoundedExecutor(private val executor: Executor, bound: Int) : Executor {
    val semaphore = Semaphore(bound)

    override fun execute(command: Runnable) {
        // Blocks the caller while all permits are taken.
        semaphore.acquire()
        executor.execute(DelegatingRunnable(24, this, command))
    }
}

/** Runs tasks on [executor], recording in [lastRunTime] when the last one started. */
class TimedExecutor(private val executor: Executor) : Executor {
    /**
     * Volatile, so threads other than the runner see the latest time.
     */
    @Volatile
    var lastRunTime = 0L

    override fun execute(command: Runnable) = executor.execute(DelegatingRunnable(23, this, command))
}

/** Runs tasks on [executor] one at a time, in the order given. */
class SerialExecutor(val executor: Executor) : Executor {
    /**
     * A concurrent queue, since execute may be called from several threads at once.
     */
    val queue = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean()

    override fun execute(command: Runnable) {
        // Queued before dispatch, so the dispatched runnable can find this task.
        queue.add(command)
        executor.execute(DispatchRunnable(this, 7))
    }
}
