package messaging

import android.content.Intent
import android.os.Handler
import com.google.android.gms.tasks.TaskCompletionSource
import storage.TaskState

class MessageQueue(val handler: Handler)

/**
 * A fun interface, so a lambda can be the target.
 */
fun interface MessageTarget {
    fun deliver(queue: MessageQueue)
}

/** Delivers to [target] when run. */
class QueuedMessage(private val target: MessageTarget, private val queue: MessageQueue) : Runnable {
    /**
     * Delivers on whatever thread runs it; the queue's handler is not used here.
     */
    override fun run() = target.deliver(queue)
}

/** An [intent] being handled; [completion] completes when it is done or timed out. */
class ServiceRequest(val intent: Intent, val completion: TaskCompletionSource<Void?>)

/** A topic subscription; its [state]'s settings are the messaging instance to sync. */
class SubscriptionKey(val state: TaskState)
