package rpc

import java.util.Locale

/** A call's end status; code 0 is OK. */
data class CallStatus(val code: Int, val description: String? = null) {
    /**
     * Only code 0 is OK; the description does not affect this, though it is part of equality.
     */
    fun isOk() = code == 0
}

/** A header name, lower-cased and checked against [VALID_CHARS]. */
abstract class HeaderKeyBase(name: String) {
    /**
     * ROOT keeps lower-casing independent of the device locale: "X-Id" becomes "x-id", while "a b"
     * fails require.
     */
    val name = name.lowercase(Locale.ROOT).also { n -> require(n.all { it in VALID_CHARS }) { "Invalid header name: $n" } }

    companion object {
        const val VALID_CHARS = "-_.0123456789abcdefghijklmnopqrstuvwxyz"
    }
}

class HeaderKey(name: String, val marshaller: (ByteArray) -> Any?) : HeaderKeyBase(name)

/** Received headers as name/value pairs, in arrival order. */
class HeaderBlock(private vararg val headers: Pair<String, String>) {
    val size get() = headers.size

    /**
     * US-ASCII encoding turns any non-ASCII char into '?'.
     */
    fun nameBytes(i: Int) = headers[i].first.toByteArray(Charsets.US_ASCII)

    /** The last value under the key's name, decoded by its marshaller. */
    fun get(key: HeaderKey): Any? = headers.lastOrNull { it.first.lowercase(Locale.ROOT) == key.name }
        ?.let { key.marshaller(it.second.toByteArray(Charsets.US_ASCII)) }

    companion object {
        /**
         * Decodes header bytes as US-ASCII text.
         */
        val ASCII_MARSHALLER: (ByteArray) -> Any? = { String(it, Charsets.US_ASCII) }
    }
}
