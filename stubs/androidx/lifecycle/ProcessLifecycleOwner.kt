// Stand-in for androidx.lifecycle's process lifecycle owner and its registry (served only as Android archives).
package androidx.lifecycle

class LifecycleRegistry {
    val events = ArrayList<Lifecycle.Event>()

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        events.add(event)
    }
}

class ProcessLifecycleOwner {
    var resumedCounter = 0
    var startedCounter = 0
    var pauseSent = true
    var stopSent = true
    val registry = LifecycleRegistry()
}
