/*
 * Mirrors LandscapeInfoCollection into one SQLite table with a row per landscape id. At start,
 * readFromDatabase() loads the rows into the collection and marks it initialized. After
 * startModelListening(), each change event of the collection rewrites the changed entries through
 * write(). Both paths open the database through getDatabase(), which follows the context that
 * ContextHolder currently gives.
 */
package yo.lib.model.repository

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta

/**
 * The landscape database: the state of every landscape the app knows (new, notified, to be
 * downloaded again, liked, local path). It fills [LandscapeInfoCollection] at start and, once
 * listening, writes every change of the collection back.
 */
class LandscapeRepository {
    private var helper: SQLiteOpenHelper? = null
    private var helperContext: Context? = null

    /**
     * Writes each id's current state from the collection, not the values carried in the delta. An
     * id no longer in the collection is skipped, so its row stays in the table. The event must be
     * a DeltaEvent carrying a LandscapeInfoCollectionDelta, or the casts throw.
     */
    private val changeListener = EventListener<Event> { event ->
        val delta = (event as DeltaEvent).delta as LandscapeInfoCollectionDelta
        for (landscapeId in delta.getDeltas().keys) {
            val info = LandscapeInfoCollection.get(landscapeId) ?: continue
            write(info)
        }
    }

    /**
     * Reopens when ContextHolder gives a different context object (compared by identity), closing
     * the old helper first. The helper creates the table on the first open, through onCreate.
     */
    private fun getDatabase(): SQLiteDatabase {
        val context = ContextHolder.getContext()
        var h = helper
        if (h == null || helperContext !== context) {
            h?.close()
            h = Helper(context)
            helper = h
            helperContext = context
        }
        // SQLiteOpenHelper keeps the database it opened, so repeated calls reuse it.
        return h.writableDatabase
    }

    /** Fills the collection from the database; runs on a worker thread at start. */
    fun readFromDatabase() {
        getDatabase().query(TABLE, null, null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(c.getColumnIndexOrThrow("id"))
                // Entries already in the collection win over stored rows, so nothing put there
                // before the read is overwritten.
                if (LandscapeInfoCollection.get(id) != null) continue
                val info = LandscapeInfo(id)
                info.isNew = c.getInt(c.getColumnIndexOrThrow("is_new")) != 0
                info.isNotified = c.getInt(c.getColumnIndexOrThrow("is_notified")) != 0
                info.isRedownloadPending = c.getInt(c.getColumnIndexOrThrow("redownload_pending")) != 0
                // Flags are stored as 0/1 and the like status as its int, the same forms write()
                // uses.
                info.likeStatus = LandscapeInfo.LikeStatus.fromInt(c.getInt(c.getColumnIndexOrThrow("like_status")))
                info.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"))
                // A null local_path leaves the info's own default path.
                c.getString(c.getColumnIndexOrThrow("local_path"))?.let { info.localPath = it }
                LandscapeInfoCollection.put(info)
            }
        }
        // The collection is marked initialized only once; a second read only adds ids not yet
        // present.
        if (!LandscapeInfoCollection.isInitialized) {
            LandscapeInfoCollection.initComplete()
        }
        Log2.debug("LandscapeRepository.readFromDatabase(), done")
    }

    fun startModelListening() {
        // From here on, every change event of the collection reaches write().
        LandscapeInfoCollection.onChange.add(changeListener)
    }

    fun write(info: LandscapeInfo) {
        val values = ContentValues()
        values.put("id", info.id)
        values.put("is_new", if (info.isNew) 1 else 0)
        values.put("is_notified", if (info.isNotified) 1 else 0)
        values.put("redownload_pending", if (info.isRedownloadPending) 1 else 0)
        values.put("like_status", info.likeStatus.status)
        values.put("timestamp", info.timestamp)
        values.put("local_path", info.localPath)
        // id is the primary key, so CONFLICT_REPLACE makes this an insert-or-replace. Writing the
        // same landscape twice leaves one row holding the latest values.
        getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Database version 1; the table is made only when the database file is first created.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id TEXT PRIMARY KEY, is_new INTEGER NOT NULL, is_notified INTEGER NOT NULL, " +
                    "redownload_pending INTEGER NOT NULL, like_status INTEGER NOT NULL, timestamp INTEGER NOT NULL, local_path TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        const val DB_NAME = "landscapes.db"
        private const val TABLE = "landscape"

        /** Landscapes built into the app have package-like ids ("com.example.village"). */
        @JvmStatic
        fun isNative(landscapeId: String): Boolean {
            // An id that does not start with "com." is never native. One that does is native
            // unless LandscapeInfo.isRemote says it is remote.
            return landscapeId.startsWith("com.") && !LandscapeInfo.isRemote(landscapeId)
        }
    }
}
