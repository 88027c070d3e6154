package plugin

/** The answer to one plugin call; the plugin host hands it in. */
interface ReplyHandler {
    fun success(result: Any?)

    /**
     * details may be null, as CompressReplies passes it.
     */
    fun error(code: String, message: String?, details: Any?)
}
