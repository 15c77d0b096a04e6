/*
 * Sets up, once per process on first access, the read-only SQLite database and the background
 * thread that the data classes run their queries on. Initialization loads the sqliteX native
 * library, starts a HandlerThread, copies the bundled asset to deck.db in the app's data
 * directory, and opens that copy read-only.
 */
package com.bratavan.deck.data

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.bratavan.firebase.AppContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.sqlite.database.DefaultDatabaseErrorHandler
import org.sqlite.database.sqlite.SQLiteDatabase

object DeckDatabase {

    /**
     * Work posted to this handler runs one task at a time on a single background thread, so
     * queries never overlap.
     */
    val handler: Handler
    val database: SQLiteDatabase

    init {
        System.loadLibrary("sqliteX")
        val thread = HandlerThread("com.example.palette.deck", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        handler = Handler(thread.looper)

        val context = AppContext.requireApplication()
        val dbPath = context.applicationInfo.dataDir + "/deck.db"
        val dbFile = File(dbPath)

        // The bundled database is copied over the local one on every start
        val dbStream = context.assets.open("Custom/deck.db")
        // copyStream overwrites the file in full and closes only the output stream; the asset
        // stream is closed here.
        dbStream.use { copyStream(it, dbFile) }

        database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY, DefaultDatabaseErrorHandler())
    }

    private fun copyStream(stream: InputStream, output: File) {
        val fileOut = FileOutputStream(output)
        try {
            val buf = ByteArray(4096)
            var len: Int
            // Stops at the first read that returns zero or less; InputStream.read returns -1 at
            // the end of the stream.
            do {
                len = stream.read(buf)
                if (len > 0) {
                    fileOut.write(buf, 0, len)
                }
            } while (len > 0)
        } finally {
            fileOut.close()
        }
    }

}
