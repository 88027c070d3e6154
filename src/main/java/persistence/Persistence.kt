/*
 * Assertion helper: a false condition throws AssertionError with the message marked as an internal
 * failure.
 */
package persistence

object Persistence {
    fun hardAssert(message: String, condition: Boolean) {
        if (!condition) {
            throw AssertionError("INTERNAL ASSERTION FAILED: $message")
        }
    }
}
