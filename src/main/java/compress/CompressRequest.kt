package compress

import plugin.ReplyHandler

/** A plugin call as the compression job reads it: only its positional arguments. */
class CompressCall(val arguments: Any?)

/** One compression call and the result it is answered through. */
class CompressRequest(val call: CompressCall, val result: ReplyHandler) {
    /**
     * Sends the bytes as the call's success result.
     */
    fun reply(bytes: ByteArray) = result.success(bytes)
}

object CompressReplies {
    /**
     * details is always null; code and message go through as given.
     */
    fun error(request: CompressRequest, code: String, message: String?) =
        request.result.error(code, message, null)
}
