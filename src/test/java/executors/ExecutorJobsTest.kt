/*
 * Robolectric tests for the executor, pool and small runner classes, mostly run through an
 * executor that only appends to tasks, which runQueued then drains on the test thread. Permits,
 * key locks, wait loops and one-shot runs are checked by what ends up in ran or in the objects'
 * own fields.
 */
package executors

import activity.OneShotAction
import app.dispatch.DelegatingRunnable
import app.tasks.DispatchRunnable
import com.google.android.gms.tasks.TaskCompletionSource
import controllers.WorkController
import coroutines.DelayedJob
import coroutines.Job
import jobs.JobRunner
import listeners.CallbackHolder
import loader.TaskQueueOwner
import ops.OperationRunner
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import remote.NoOpCallback
import runners.SerialRunner
import storage.TaskState
import work.QueuedTask
import workers.WorkItem
import workers.WorkerPool
import java.util.concurrent.*
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ExecutorJobsTest {
    private val tasks = ArrayList<Runnable>()
    private val ran = ArrayList<Any?>()

    private fun runQueued() {
        // The loop uses an index instead of an iterator because running a task may add more tasks,
        // and those must also run.
        var i = 0
        while (i < tasks.size) tasks[i++].run()
    }

    @Test
    fun poolWaitsForABusyKeyAndKeepsAnActiveOne() {
        val pool = WorkerPool(tasks::add, 2)
        for (k in listOf(1, 1, 2)) {
            pool.submit(WorkItem({ ran += k }, lazyOf(TaskState(null, null, k).apply { started = k > 1 }), k))
        }
        // One worker takes the first key-1 item. The second key-1 item waits because key 1 is
        // busy, and the other worker takes key 2. When the first worker goes idle it takes the
        // waiting item, giving 1, 2, 1.
        runQueued()
        assertEquals(listOf(1, 2, 1), ran)
        // Key 1 is released once its items finish, but key 2 stays mapped because its TaskState
        // was started.
        assertEquals(setOf(2), pool.workersByKey.keys)
    }

    @Test
    fun failedCallableFailsTheTask() {
        val source = TaskCompletionSource<Any?>()
        val e = Exception()
        assertSame(e, assertThrows(RuntimeException::class.java) {
            // The callable's exception is thrown wrapped in a RuntimeException and also fails the
            // source's task.
            DelegatingRunnable(21, source, Callable<Any?> { throw e }).run()
        }.cause)
        assertSame(e, source.task.exception)
    }

    @Test
    fun executorsHoldAPermitWhileRunning() {
        val limited = LimitedExecutor(Runnable::run, 1)
        val bounded = BoundedExecutor(Runnable::run, 1)
        val timed = TimedExecutor(Runnable::run)
        limited.execute { ran += limited.permits.availablePermits() }
        bounded.execute { ran += bounded.semaphore.availablePermits() }
        timed.execute { ran += timed.lastRunTime > 0 }
        // Each executor holds its single permit while the task runs, and bounded has it back
        // afterwards.
        assertEquals(listOf(0, 0, true, 1), ran + bounded.semaphore.availablePermits())
    }

    @Test
    fun aFailingTaskGivesBackItsPermit() {
        val limited = LimitedExecutor(Runnable::run, 1)
        val bounded = BoundedExecutor(Runnable::run, 1)
        assertThrows(IllegalStateException::class.java) { limited.execute { error("") } }
        assertThrows(IllegalStateException::class.java) { bounded.execute { error("") } }
        // A task that throws still gives back its permit.
        assertEquals(listOf(1, 1), listOf(limited.permits.availablePermits(), bounded.semaphore.availablePermits()))
    }

    @Test
    fun serialExecutorRunsOneAtATimeInOrder() {
        val serial = SerialExecutor(tasks::add)
        serial.execute { DispatchRunnable(serial, 7).run(); ran += 1 }
        serial.execute { ran += 2 }
        DispatchRunnable(WorkController(SerialRunner(tasks::add)) { ran += 3 }, 16).run()
        runQueued()
        // runQueued also runs what the serial executors hand over while it drains, so all three
        // tasks run, in order.
        assertEquals(listOf(1, 2, 3), ran)
    }

    @Test
    fun smallRunners() {
        val owner = TaskQueueOwner()
        owner.pendingTasks += QueuedTask { owner.activeTask = 1 }
        owner.pendingTasks += QueuedTask { ran += 0 }
        val once = OneShotAction { ran += 19 }
        val job = DelayedJob(Job(), 1)
        val done = Job().apply { state.completed = true }
        for ((t, k) in listOf(owner to 4, CallbackHolder { ran += 3 } to 3, OperationRunner { ran += it } to 8,
                once to 19, once to 19, NoOpCallback to 28, job to -1, DelayedJob(done, 1) to -1)) {
            DispatchRunnable(t, k).run()
        }
        val flags = listOf(job.job!!.state.cancelled, done.state.cancelled, job.pending)
        // The owner runs only its first queued task, the OneShotAction adds 19 once over two runs,
        // and OperationRunner adds null. Only the job that was not yet complete is cancelled.
        assertEquals(listOf(3, null, 19, true, false, null), ran + flags)
    }

    @Test
    fun jobRunnerWaitsOnTheMainLooperAndLogsErrors() {
        val runner = JobRunner()
        val job = FutureTask({}, 0)
        runner.activeJob = job
        // With the interrupt flag set, the wait fails at once, and its InterruptedException is
        // logged under JobRunner once the main looper runs.
        Thread.currentThread().interrupt()
        DispatchRunnable(runner, 25).run()
        idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("JobRunner").single().throwable is InterruptedException)
        runner.activeJob = job
        val t = thread { DispatchRunnable(runner, 25).run() }
        t.join(300)
        assertTrue(t.isAlive)
        job.run()
        // The main looper is idled while the thread lives, because the step that clears the wait
        // flag runs there.
        while (t.isAlive) { idleMainLooper(); t.join(50) }
        assertNull(runner.activeJob)
    }
}
