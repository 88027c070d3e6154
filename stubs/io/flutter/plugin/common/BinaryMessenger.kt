// Stand-in for the Flutter engine's binary messenger: keeps what was sent and the reply to answer with.
package io.flutter.plugin.common

import java.nio.ByteBuffer

open class BinaryMessenger {
    val sent = ArrayList<Pair<String, ByteBuffer?>>()
    var reply: BinaryReply? = null

    /**
     * The reply is only kept and never called, unlike a real messenger, which answers it.
     */
    fun send(channel: String, message: ByteBuffer?, reply: BinaryReply?) {
        sent.add(channel to message)
        this.reply = reply
    }

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}
