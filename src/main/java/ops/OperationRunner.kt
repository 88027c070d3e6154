/*
 * One-method interface that runs an operation on a single untyped argument.
 */
package ops

fun interface OperationRunner {
    fun execute(argument: Any?)
}
