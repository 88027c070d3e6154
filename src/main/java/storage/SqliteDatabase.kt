package storage

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import auth.User
import com.google.protobuf.ByteString
import logging.Logger
import mutation.Mutation
import mutation.MutationBatch
import java.util.concurrent.Callable
import java.util.function.Consumer

/**
 * The store's one SQLite database, named after its database id and persistence key. It holds the
 * users' mutation queues and overlays, the documents, the indexes, the bundles and the migrations.
 */
class SqliteDatabase(context: Context, databaseId: String, persistenceKey: String) {
    /**
     * Version 1, and onUpgrade does nothing, so raising the version alters no tables.
     */
    private val db = object : SQLiteOpenHelper(context, name(databaseId, persistenceKey), null, 1) {
        // execSQL runs one statement per call, hence the split on ';'. No statement may hold a
        // semicolon inside a literal.
        override fun onCreate(db: SQLiteDatabase) {
            // A new database still has its overlays to build.
            """CREATE TABLE mutation_queues (uid TEXT PRIMARY KEY, stream_token BLOB);
            CREATE TABLE mutations (uid TEXT, batch_id INTEGER, key TEXT, contents TEXT);
            CREATE TABLE documents (key TEXT PRIMARY KEY, contents TEXT);
            CREATE TABLE document_overlays (uid TEXT, key TEXT, contents TEXT, PRIMARY KEY (uid, key));
            CREATE TABLE index_configuration (collection TEXT PRIMARY KEY);
            CREATE TABLE index_entries (collection TEXT, document_key TEXT, PRIMARY KEY (collection, document_key));
            CREATE TABLE bundles (bundle_id TEXT PRIMARY KEY, create_time INTEGER);
            CREATE TABLE data_migrations (migration_name TEXT PRIMARY KEY);
            INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')""".split(";").forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase

    val documents = DocumentCache(this)

    /** Runs [task] in one SQLite transaction and returns its result. */
    fun <T> runTransaction(name: String, task: Callable<T>): T {
        Logger.debug("SqliteDatabase", "Starting transaction: %s", name)
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only if task returns normally. If it throws,
            // endTransaction rolls everything back and the exception propagates.
            return task.call().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Nothing runs here; each openCursor runs the query again.
     */
    fun query(sql: String, vararg args: String) = Rows(db, sql, args)

    /** The first column of the first row, or null when there is none. */
    fun first(sql: String, vararg args: String): String? =
        query(sql, *args).openCursor().use { if (it.moveToFirst()) it.getString(0) else null }

    /** Runs one statement and returns the number of rows it changed. */
    fun execute(sql: String, vararg args: Any?): Int = db.compileStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(statement, i + 1, arg) }
        // Returns the rows the statement changed. Arguments bind from index 1, hence i + 1.
        statement.executeUpdateDelete()
    }

    /** The user's mutation queue; the plain queue keeps no index of its own. */
    fun queueFor(user: User, index: IndexManager) = MutationQueue(this, user.uid ?: "")

    /** The index manager; the index configuration is shared by all users. */
    fun indexFor(user: User) = IndexManager(this)

    /**
     * A null uid is stored as "", so it shares rows with a user whose uid is empty.
     */
    fun cacheFor(user: User) = OverlayCache(this, user.uid ?: "")

    companion object {
        // For id "db" and key "k" this gives "firestore.k.db". Changing the pattern leaves
        // existing files unopened.
        private fun name(id: String, key: String) = "firestore.$key.$id"

        fun clearPersistence(context: Context, databaseId: String, persistenceKey: String) {
            // Uses the same name() as the constructor, so both must stay in step.
            context.deleteDatabase(name(databaseId, persistenceKey))
        }
    }
}

/** The rows of one query. */
class Rows(private val db: SQLiteDatabase, private val sql: String, private val args: Array<out String>) {
    /**
     * The caller must close each returned cursor.
     */
    fun openCursor(): Cursor = db.rawQuery(sql, args)

    /**
     * Moving to next from the start visits the first row too. The cursor closes even if the
     * visitor throws.
     */
    fun forEachRow(visitor: Consumer<Cursor>) = openCursor().use { while (it.moveToNext()) visitor.accept(it) }
}

/** One user's queued mutation batches and stream token. */
class MutationQueue(private val db: SqliteDatabase, private val uid: String) {
    fun start() {
        // OR IGNORE keeps an existing row and its stream token, so repeated starts change nothing.
        db.execute("INSERT OR IGNORE INTO mutation_queues (uid) VALUES (?)", uid)
    }

    fun setStreamToken(token: ByteString) {
        // Creates the queue row if it is missing, otherwise replaces it.
        db.execute("INSERT OR REPLACE INTO mutation_queues (uid, stream_token) VALUES (?, ?)", uid, token.toByteArray())
    }

    /** -1 when no batch is queued. */
    fun highestUnacknowledgedBatchId() =
        db.first("SELECT IFNULL(MAX(batch_id), -1) FROM mutations WHERE uid = ?", uid)!!.toInt()

    fun add(mutations: List<Mutation>): MutationBatch {
        // Makes sure the queue row exists before the first batch.
        start()
        // An empty queue gives -1 + 1 = 0. After batches 0 and 1, the next id is 2.
        val batch = MutationBatch(highestUnacknowledgedBatchId() + 1, mutations)
        // One row per mutation, all sharing the batch id. An empty list inserts nothing, so the
        // next add reuses this id.
        for (m in mutations) {
            db.execute("INSERT INTO mutations VALUES (?, ?, ?, ?)", uid, batch.batchId, m.key, m.contents)
        }
        return batch
    }

    fun allBatches(): List<MutationBatch> {
        // LinkedHashMap keeps the ORDER BY order: by batch id, then by rowid within a batch.
        val batches = LinkedHashMap<Int, MutableList<Mutation>>()
        db.query("SELECT batch_id, key, contents FROM mutations WHERE uid = ? ORDER BY batch_id, rowid", uid)
            .forEachRow { batches.getOrPut(it.getInt(0)) { ArrayList() }.add(Mutation(it.getString(1), it.getString(2))) }
        return batches.map { MutationBatch(it.key, it.value) }
    }
}

/** The documents by key. */
class DocumentCache(private val db: SqliteDatabase) {
    /**
     * Replaces the whole row; null contents are stored as SQL NULL.
     */
    fun put(key: String, contents: String?) =
        db.execute("INSERT OR REPLACE INTO documents VALUES (?, ?)", key, contents)

    /** Each key with its document's contents, null when there is no document. */
    fun getDocuments(keys: Iterable<*>): Map<String, String?> =
        keys.associate { it as String to db.first("SELECT contents FROM documents WHERE key = ?", it) }
}

/** One user's overlays: each document as the user's queued changes leave it. */
class OverlayCache(private val db: SqliteDatabase, private val uid: String) {
    /**
     * One row per (uid, key); a later save replaces the earlier overlay.
     */
    fun save(key: String, contents: String?) =
        db.execute("INSERT OR REPLACE INTO document_overlays VALUES (?, ?, ?)", uid, key, contents)
}

/** The configured indexes: collection paths whose documents are indexed. */
class IndexManager(private val db: SqliteDatabase) {
    /**
     * A cached copy; it changes only when start or configure reloads it.
     */
    var indexes = listOf<String>()

    fun start() {
        // Builds a new list, so holders of the old list never see it change.
        indexes = ArrayList<String>().also { list ->
            db.query("SELECT collection FROM index_configuration").forEachRow { list.add(it.getString(0)) }
        }
    }

    fun configure(collections: List<*>) {
        // Replaces the whole configuration; an empty list leaves no index configured.
        db.execute("DELETE FROM index_configuration")
        for (c in collections) db.execute("INSERT INTO index_configuration VALUES (?)", c)
        // Reloads the cache from the table just written.
        start()
    }
}
