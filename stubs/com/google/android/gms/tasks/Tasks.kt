// Stand-in for Google Play services' tasks, served only as an Android archive: a task that
// completes once, with its result or failure, and tells its listeners on their executors.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> {
    private val listeners = ArrayList<Pair<Executor, OnCompleteListener<T>>>()
    var isComplete = false
        private set
    /**
     * Reading `result` here gives null before completion or after a failure, unlike Play services'
     * `getResult`, which throws in both cases.
     */
    var result: T? = null
        private set
    var exception: Exception? = null
        private set
    val isSuccessful: Boolean
        get() = isComplete && exception == null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        val done = synchronized(this) {
            if (!isComplete) listeners.add(executor to listener)
            isComplete
        }
        if (done) executor.execute { listener.onComplete(this) }
        return this
    }

    internal fun complete(value: T?, failure: Exception?): Boolean {
        val waiting = synchronized(this) {
            if (isComplete) return false
            result = value
            exception = failure
            isComplete = true
            ArrayList(listeners).also { listeners.clear() }
        }
        for ((executor, listener) in waiting) executor.execute { listener.onComplete(this) }
        return true
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = check(task.complete(result, null)) { "Task is already complete" }

    fun setException(e: Exception) = check(task.complete(null, e)) { "Task is already complete" }

    fun trySetResult(result: T): Boolean = task.complete(result, null)
}
