/*
 * Saves each bundle's id and create time as one row of the bundles table through the database's
 * execute call.
 */
package bundle

import storage.SqliteDatabase

class BundleMetadata(val id: String, val createTime: Long)

/** The metadata of the loaded bundles. */
class BundleStore(private val db: SqliteDatabase) {
    fun saveMetadata(metadata: BundleMetadata) {
        db.execute("INSERT OR REPLACE INTO bundles VALUES (?, ?)", metadata.id, metadata.createTime)
    }
}
