package replies

import storeapi.StoreEvent

/** Holds events until a sink is attached, then passes them, and later ones, on in order. */
class BufferedEventSink {
    private val pending = ArrayList<StoreEvent>()
    private var sink: ((StoreEvent) -> Unit)? = null

    @Synchronized
    fun deliver(event: StoreEvent) {
        val target = sink
        // Events arriving before attach wait, and later ones go straight to the sink.
        if (target == null) pending.add(event) else target(event)
    }

    @Synchronized
    fun attach(target: (StoreEvent) -> Unit) {
        // Pending events go first, under the same lock as deliver, so no new event overtakes them.
        pending.forEach(target)
        pending.clear()
        sink = target
    }
}
