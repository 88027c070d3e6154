package runners

import executors.SerialExecutor
import java.util.concurrent.Executor

/** Runs submitted tasks on [executor] one at a time, in order. */
class SerialRunner(executor: Executor) {
    /**
     * Every task passes through this one wrapper, which keeps them in submission order.
     */
    private val serial = SerialExecutor(executor)

    fun submit(task: Runnable) = serial.execute(task)
}
