/*
 * One-method receiver for a single reply value, which may be null.
 */
package replies

fun interface ReplyCallback {
    fun reply(reply: Any?)
}
