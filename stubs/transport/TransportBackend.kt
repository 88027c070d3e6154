// Stand-in for the transport backend, a server that takes uploaded events: it records what it received.
package transport

class TransportBackend {
    val received = ArrayList<Pair<TransportContext, List<Any?>>>()

    fun send(context: TransportContext, events: List<Any?>) = synchronized(received) { received.add(context to events) }
}
