package metadata

import app.tasks.MetadataStore
import java.util.concurrent.atomic.AtomicMarkableReference

/** The user of one session; [userId] is marked while a change waits to be written to [store]. */
class UserMetadata(val sessionId: String, val store: MetadataStore) {
    /**
     * Starts null and unmarked: no user, and nothing to write.
     */
    val userId = AtomicMarkableReference<String?>(null, false)
}
