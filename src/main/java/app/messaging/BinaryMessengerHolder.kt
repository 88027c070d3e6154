package app.messaging

class BinaryMessengerHolder(val binaryMessenger: e4.BinaryMessenger) {
    companion object {
        /**
         * Declared in the companion, so every holder shares this one codec.
         */
        val codec: J4.LazyValue = support.LazyFactory.create(functions.IndexedFunction(4))
    }
}
