package scheduling

import app.tasks.DispatchRunnable
import timers.ScheduledTaskHolder
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK }

/** Runs the store's work on one thread, at once or after a delay. */
class WorkQueue {
    @Volatile
    private var thread: Thread? = null
    /**
     * The factory records its thread so verifyOnQueue can compare against it. The thread is a
     * daemon, so it never keeps the JVM alive.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "WorkQueue").also { it.isDaemon = true; thread = it }
    }
    val executor: Executor = scheduler

    /** Runs [runnable] on the queue after [delay] ms, unless the holder is marked done first. */
    fun schedule(timerKind: TimerKind, delay: Long, runnable: Runnable): ScheduledTaskHolder {
        val holder = ScheduledTaskHolder(this, null, runnable)
        // The future is recorded before the task can fire, which waits on the same monitor.
        synchronized(holder) {
            holder.pending = scheduler.schedule({
                // This empty block waits until schedule has stored the future in holder.pending.
                synchronized(holder) {}
                DispatchRunnable(holder, 18).run()
            }, delay, TimeUnit.MILLISECONDS)
        }
        return holder
    }

    fun verifyOnQueue() {
        // Throws IllegalStateException on any other thread, and also before the first task has
        // created the thread.
        check(Thread.currentThread() === thread) { "Not on the work queue's thread" }
    }
}
