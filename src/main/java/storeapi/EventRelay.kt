package storeapi

import replies.BufferedEventSink

class StoreEvent(val value: Any?)

/** Relays store events to its dispatcher's sink. */
class EventRelay {
    /**
     * Each relay has its own dispatcher, and so its own sink.
     */
    val dispatcher = Dispatcher()

    class Dispatcher {
        val sink = BufferedEventSink()
    }
}
