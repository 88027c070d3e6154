package migrations

/** A data migration over [database] (a storage.SqliteDatabase). */
class MigrationTask(val database: Any?)
