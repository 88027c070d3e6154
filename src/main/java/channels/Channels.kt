package channels

import io.flutter.plugin.common.BinaryMessenger
import replies.ReplyCallback
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/** Encodes null, Long, String and List messages to bytes and back; a null message is no buffer. */
class Codec {
    fun encode(message: Any?): ByteBuffer? {
        // Null becomes no buffer, not a type-0 byte, and decode turns no buffer back into null.
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    /**
     * Reads from a duplicate, so the caller's buffer position is left unchanged.
     */
    fun decode(message: ByteBuffer?): Any? = message?.let { read(it.duplicate()) }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            is Long -> { out.writeByte(1); out.writeLong(value) }
            is String -> value.toByteArray().let { out.writeByte(2); out.writeInt(it.size); out.write(it) }
            is List<*> -> { out.writeByte(3); out.writeInt(value.size); value.forEach { write(out, it) } }
            else -> error("Unsupported value: $value")
        }
    }

    /**
     * A truncated buffer throws BufferUnderflowException.
     */
    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        0 -> null
        1 -> buffer.long
        // The length is in UTF-8 bytes, not chars: "é" is one char but two bytes.
        2 -> String(ByteArray(buffer.int).also { buffer.get(it) })
        3 -> List(buffer.int) { read(buffer) }
        else -> error("Unknown type $type")
    }
}

fun interface EventSink {
    fun send(event: Any?)
}

/** The sink that events posted to the main thread go to. */
class MainThreadSink(val delegate: EventSink)

/** A message held until [dispatch] sends it. */
class PendingCall(
    val messenger: BinaryMessenger,
    val channel: String,
    val message: ByteBuffer?,
    val reply: BinaryMessenger.BinaryReply?
) {
    fun dispatch() = messenger.send(channel, message, reply)
}

/** The answer to one incoming message. */
class ReplyImpl(val callback: ReplyCallback) {
    fun reply(reply: Any?) = callback.reply(reply)
}
