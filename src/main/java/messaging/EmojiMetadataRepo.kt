package messaging

import android.graphics.Typeface
import channels.Codec
import io.flutter.plugin.common.BinaryMessenger
import replies.ReplyCallback

/** Two roles: a loaded emoji typeface with its metadata, or a channel that sends coded messages. */
class EmojiMetadataRepo private constructor(
    val typeface: Typeface?,
    val metadata: Any?,
    val messenger: BinaryMessenger?,
    val channel: String?,
    val codec: Codec?
) {
    /**
     * Typeface role: messenger, channel and codec stay null, so send throws NullPointerException
     * on this repo.
     */
    constructor(typeface: Typeface, metadata: Any?) : this(typeface, metadata, null, null, null)

    /** The task queue and the kind are not used. */
    constructor(messenger: BinaryMessenger, channel: String, codec: Codec, taskQueue: Any?, kind: Int) :
        this(null, null, messenger, channel, codec)

    /** Sends [message] encoded; the decoded answer goes to [reply]. */
    fun send(message: Any?, reply: ReplyCallback) {
        val codec = codec!!
        // The answer is decoded before it reaches reply, so no buffer arrives as null.
        messenger!!.send(channel!!, codec.encode(message)) { reply.reply(codec.decode(it)) }
    }
}
