/*
 * Loads the rows of the Collection table into ColorCollection objects, looks them up by id or
 * code, and fetches each collection's colors. The companion's all list is read from DeckDatabase
 * once, on first use, and is then kept for the life of the process. findById and findByCode scan
 * that cached list. loadColors runs its query on DeckDatabase's handler thread and hands the
 * result back through a promise.
 */
package com.bratavan.deck.data

import android.database.Cursor
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class ColorCollection(
        val collectionId: Int,
        val code: String,
        val name: String,
        val brand: String) {

    companion object {
        val columns = arrayOf("id", "code", "name", "brand")

        /**
         * Built by the lazy delegate, whose default mode is synchronized, so concurrent first
         * callers run the query only once; DeckColor.fromCursor on the database thread is one such
         * caller.
         */
        val all: List<ColorCollection> by lazy {
            val cursor = DeckDatabase.database.query("Collection", columns, null, null, null, null, null)
            val all = mutableListOf<ColorCollection>()
            while (cursor.moveToNext()) {
                val collection = fromCursor(cursor)
                all.add(collection)
            }
            cursor.close()
            all
        }

        fun findById(id: Int): ColorCollection? {
            for (collection in all) {
                if (collection.collectionId == id) {
                    return collection
                }
            }
            return null
        }

        /**
         * A null code returns null without scanning; otherwise the first collection with an equal
         * code wins.
         */
        fun findByCode(code: String?): ColorCollection? {
            if (code == null) {
                return null
            }
            for (collection in all) {
                if (collection.code == code) {
                    return collection
                }
            }
            return null
        }

        fun fromCursor(cursor: Cursor): ColorCollection {
            return ColorCollection(
                    cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("code")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("brand")))
        }

    }

    /**
     * Resolves on the database thread with the colors whose collection column equals collectionId,
     * or with an empty list when there are none.
     */
    fun loadColors(): Promise<List<DeckColor>, Unit, Unit> {
        val promise = DeferredObject<List<DeckColor>, Unit, Unit>()
        DeckDatabase.handler.post {
            val cursor = DeckDatabase.database.query("Color", DeckColor.columns, "collection=?", arrayOf(collectionId.toString()), null, null, null)
            val colors = mutableListOf<DeckColor>()
            while (cursor.moveToNext()) {
                colors.add(DeckColor.fromCursor(cursor))
            }
            cursor.close()
            promise.resolve(colors)
        }
        return promise.promise()
    }

}
