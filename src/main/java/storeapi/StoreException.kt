/*
 * A store failure with a message and an ErrorCode, of which CANCELLED is the only one.
 */
package storeapi

enum class ErrorCode { CANCELLED }

class StoreException(message: String, val code: ErrorCode) : Exception(message)
