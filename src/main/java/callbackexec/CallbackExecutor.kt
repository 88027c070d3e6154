/*
 * One-method interface for handing a Runnable to some executor to run.
 */
package callbackexec

fun interface CallbackExecutor {
    fun execute(runnable: Runnable)
}
