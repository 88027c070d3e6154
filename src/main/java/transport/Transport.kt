package transport

import priority.Priority

/** Where events go: a backend and the priority they are uploaded at. */
data class TransportContext(val backendName: String, val priority: Priority = Priority.DEFAULT) {
    /**
     * A data-class copy: same backend, new priority, so it is a different map key.
     */
    fun withPriority(priority: Priority) = copy(priority = priority)
}

class TransportImpl(val baseContext: TransportContext)

/** Holds the events waiting per context and uploads them to [backend]. */
class Uploader(val backend: TransportBackend) {
    /**
     * Keyed by the whole context, so one backend at two priorities queues separately.
     */
    val pending = HashMap<TransportContext, MutableList<Any?>>()

    /** Hands the events pending for [context] to the backend; [attempt] counts tries (unused here). */
    fun upload(context: TransportContext, attempt: Int) {
        // Removing under the lock gives each batch to one upload only; with nothing pending, the
        // backend is not called.
        val events = synchronized(pending) { pending.remove(context) } ?: return
        backend.send(context, events)
    }
}

class TransportRuntime private constructor() {
    val uploader = Uploader(TransportBackend())

    companion object {
        private val instance = TransportRuntime()

        fun getInstance() = instance
    }
}
