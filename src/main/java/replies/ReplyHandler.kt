package replies

import webview.RemovalCallback

/** Passes a decoded reply on; kind 4, the only kind, is a removal's reply. */
class ReplyHandler(val kind: Int, val target: Any?) : ReplyCallback {
    /**
     * kind is not checked; a target that is not a RemovalCallback fails the cast.
     */
    override fun reply(reply: Any?) = (target as RemovalCallback).onReply(reply)
}
