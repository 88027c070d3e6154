package app.tasks

import metadata.UserMetadata
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

class KeyValues {
    val entries = HashMap<String, String>()
}

/** Custom keys of a user; [keys] is marked while a change waits to be written. */
class KeysMap(val metadata: UserMetadata, val isInternal: Boolean) {
    val pendingWrite = AtomicReference<Any?>()
    /**
     * Starts empty and unmarked, so nothing waits to be written.
     */
    val keys = AtomicMarkableReference<KeyValues?>(KeyValues(), false)
}

/** Writes session metadata as JSON files under [dir]/<session id>/. */
class MetadataStore(private val dir: File) {
    /**
     * JSONObject.put with a null value drops the key, so a null user id is written as {}.
     */
    fun writeUserId(sessionId: String, userId: String?) =
        write(sessionId, "user-data", JSONObject().put("userId", userId))

    /** Internal keys go to a file of their own. */
    fun writeKeyData(sessionId: String, keys: Map<*, *>?, isInternal: Boolean) =
        write(sessionId, if (isInternal) "internal-keys" else "keys", JSONObject(keys ?: emptyMap<Any, Any>()))

    /**
     * Creates the session directory if needed and overwrites any earlier file of that name, for
     * example dir/abc/keys.
     */
    private fun write(sessionId: String, name: String, json: JSONObject) =
        File(dir, sessionId).apply { mkdirs() }.resolve(name).writeText(json.toString())
}
