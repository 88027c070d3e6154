/*
 * Holds a Flutter BinaryMessenger next to one shared, lazily built codec.
 */
package app.messaging

class BinaryMessengerHolder(val binaryMessenger: io.flutter.plugin.common.BinaryMessenger) {
    companion object {
        /**
         * Built once, on first access, then shared by every holder.
         */
        val codec: Lazy<Any?> = lazy(functions.IndexedFunction(4))
    }
}
