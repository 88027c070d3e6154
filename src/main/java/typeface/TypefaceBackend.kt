package typeface

import plugin.ReplyHandler

/**
 * tagFor("ForcedSender") gives "TRuntime.ForcedSender".
 */
object TypefaceBackend {
    /** The log tag for a component. */
    fun tagFor(name: String) = "TRuntime.$name"

    /** Answers [reply] with the failure, named by its class. */
    fun reportError(reply: ReplyHandler, e: Exception) = reply.error(e.javaClass.simpleName, e.message, null)
}
