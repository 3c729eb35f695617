/*
 * Stores request_cache rows in an SQLite file through SQLiteOpenHelper. getInstance builds one
 * helper per process from the application context, and its RequestCacheDao turns
 * RequestCacheEntity objects into rows and back. Inserts leave requestId to AUTOINCREMENT, deletes
 * match on requestId alone, and getAll returns rows in requestId order, so the oldest stored
 * request comes first.
 */
package me.appday.insight.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import me.appday.insight.model.RequestCacheEntity

/**
 * Keeps the requests that failed, for a later resend. One instance is shared by the process.
 */
class InsightDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "insight.db", null, 1) {

    /**
     * One DAO per helper. The database file is opened on the DAO's first call through
     * writableDatabase or readableDatabase, not here.
     */
    private val requestCacheDao = RequestCacheDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE request_cache (requestId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "url TEXT NOT NULL, method INTEGER NOT NULL, params TEXT, body TEXT, header TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun requestCacheDao(): RequestCacheDao = requestCacheDao

    class RequestCacheDao(private val database: InsightDatabase) {

        /**
         * requestId is not put, so SQLite assigns the next AUTOINCREMENT key and the entity's own
         * requestId is ignored.
         */
        fun insert(entity: RequestCacheEntity) {
            val values = ContentValues()
            values.put("url", entity.url)
            values.put("method", entity.method)
            values.put("params", entity.params)
            values.put("body", entity.body)
            values.put("header", entity.header)
            database.writableDatabase.insert("request_cache", null, values)
        }

        /**
         * Only requestId selects the row; an id that has no row deletes nothing.
         */
        fun delete(entity: RequestCacheEntity) {
            database.writableDatabase.delete("request_cache", "requestId = ?",
                arrayOf(entity.requestId.toString()))
        }

        fun getAll(): List<RequestCacheEntity> {
            val entities = ArrayList<RequestCacheEntity>()
            database.readableDatabase.query("request_cache", null, null, null, null, null,
                "requestId").use { cursor ->
                while (cursor.moveToNext()) {
                    // Columns are read by position, which follows the CREATE TABLE order because
                    // the query selects every column: requestId, url, method, params, body,
                    // header.
                    entities.add(RequestCacheEntity(cursor.getInt(0), cursor.getString(1),
                        cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)))
                }
            }
            return entities
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: InsightDatabase? = null

        /**
         * The context is used only by the first call, like NetworkSingleton.getInstance.
         */
        fun getInstance(context: Context): InsightDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a helper. applicationContext keeps the singleton from holding an
                // Activity.
                INSTANCE ?: InsightDatabase(context.applicationContext).also { INSTANCE = it }
            }
    }
}
