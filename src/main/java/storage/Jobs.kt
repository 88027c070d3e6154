package storage

import android.database.Cursor
import java.util.function.Consumer

/** Indexes the documents of the configured collections. */
class IndexBackfiller(val persistence: SqliteDatabase) {
    /** One pass: indexes the documents not yet indexed and returns how many it wrote. */
    fun backfill(): Int = persistence.execute(
        "INSERT OR IGNORE INTO index_entries SELECT c.collection, d.key " +
            "FROM index_configuration c, documents d WHERE d.key LIKE c.collection || '/%'"
    )

    companion object {
        // 60_000 ms is one minute when used as a WorkQueue delay.
        const val backfillDelay = 60_000L
    }
}

/** Collection runs only when the store holds more than [maxDocuments] documents. */
class PersistenceConfig(val maxDocuments: Int) {
    companion object {
        const val collectionInterval = 300_000L
    }
}

class CollectionResult(val removed: Int)

/** Removes the documents that no queued mutation and no overlay refers to. */
class GarbageCollector(val persistence: SqliteDatabase) {
    fun collect(config: PersistenceConfig): CollectionResult {
        // The `!!` holds because COUNT(*) always yields one row. A count equal to the limit
        // collects nothing: 100 documents with maxDocuments 100 removes none.
        if (persistence.first("SELECT COUNT(*) FROM documents")!!.toInt() <= config.maxDocuments) {
            return CollectionResult(0)
        }
        // Deletes every unreferenced document, not just enough to get under the limit.
        return CollectionResult(persistence.execute(
            "DELETE FROM documents WHERE key NOT IN (SELECT key FROM mutations) " +
                "AND key NOT IN (SELECT key FROM document_overlays)"
        ))
    }
}

/** Kind 1: sets flags[0] when a data_migrations row is the overlay migration. */
class RowFlagSetter(val flags: Array<Boolean>, val kind: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        // Only the first column is read; any other name leaves the flag as it was.
        if (row.getString(0) == "BUILD_OVERLAYS") flags[0] = true
    }
}

/** Saves, per key, the document with the user's queued changes applied, as the user's overlay. */
class OverlayBuilder(val documents: DocumentCache, val queue: MutationQueue, val cache: OverlayCache, val index: IndexManager) {
    fun build(documents: Map<String, String?>) {
        val batches = queue.allBatches()
        for ((key, document) in documents) {
            var contents = document
            // Batches come in id order, so the last matching mutation of the latest batch sets the
            // contents.
            for (batch in batches) for (m in batch.mutations) if (m.key == key) contents = m.contents
            // A key with no mutation keeps its document as the overlay, and a null document saves
            // a null overlay.
            cache.save(key, contents)
        }
    }
}
