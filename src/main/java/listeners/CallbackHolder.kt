/*
 * Wraps a no-argument completion callback in a holder object that can be passed around.
 */
package listeners

fun interface Callback {
    fun complete()
}

class CallbackHolder(val callback: Callback)
