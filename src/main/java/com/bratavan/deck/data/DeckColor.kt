/*
 * Models one color swatch of a deck, which can be read from a database row, stored in a Parcel,
 * and serialized by Gson through its exposed fields. The companion holds the queries: search
 * matches text through the FtsColor full-text table, and searchByDeltaE ranks colors by the
 * ciede2000 SQL function against an observed Lab value. Both post their work to DeckDatabase's
 * handler thread and return a promise that is resolved there. Each row is built with fromCursor,
 * which maps the numeric collection column to that collection's code through ColorCollection.
 */
package com.bratavan.deck.data

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.colorimetry.Observation
import com.bratavan.deck.color.ColorMatch
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * colorId is private and not exposed to Gson. collection holds the collection's code, not its
 * numeric id, and is null when fromCursor finds no collection with the row's id.
 */
class DeckColor(private val colorId: Int,
                    @Expose @SerializedName("coll") val collection: String?,
                    @Expose @SerializedName("code") val code: String,
                    @Expose @SerializedName("name") val name: String,
                    @Expose @SerializedName("page") val page: Int,
                    @Expose @SerializedName("lab") val lab: LabColor) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later field.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readParcelable<LabColor>(LabColor::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(colorId)
        writeString(collection)
        writeString(code)
        writeString(name)
        writeInt(page)
        writeParcelable(lab, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeckColor> = object : Parcelable.Creator<DeckColor> {
            override fun createFromParcel(source: Parcel): DeckColor = DeckColor(source)
            override fun newArray(size: Int): Array<DeckColor?> = arrayOfNulls(size)
        }

        val columns = arrayOf("id", "collection", "code", "name", "page", "l1", "a1", "b1")

        /**
         * Reads by column name, so the cursor must include every name in columns; the l1, a1 and
         * b1 values are taken as a Lab color under illuminant D50.
         */
        fun fromCursor(cursor: Cursor): DeckColor {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
            val collectionId = cursor.getInt(cursor.getColumnIndexOrThrow("collection"))
            val code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
            val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val page = cursor.getInt(cursor.getColumnIndexOrThrow("page"))
            val l = cursor.getDouble(cursor.getColumnIndex("l1"))
            val a = cursor.getDouble(cursor.getColumnIndex("a1"))
            val b = cursor.getDouble(cursor.getColumnIndex("b1"))
            // Uses ColorCollection's cached list, which is loaded from the database the first time
            // this runs.
            val collection = ColorCollection.findById(collectionId)?.code
            val lab = LabColor(l, a, b, Illuminant.D50)
            return DeckColor(id, collection, code, name, page, lab)
        }

        /**
         * Splits on each non-word character and turns every piece into a quoted prefix term,
         * joined by spaces; for example, red oak becomes "red"* "oak"*.
         */
        fun toFtsQuery(query: String): String {
            return query.split("\\W".toRegex()).map {
                "\"" + it.replace("\"", "\"\"") + "\"*"
            }.joinToString(separator = " ")
        }

        /**
         * A query that trims to empty resolves at once with an empty list and never touches the
         * database thread. Otherwise the trimmed text is bound unchanged as the MATCH argument,
         * and any Throwable from the query rejects the promise with Unit.
         */
        fun search(query: String, collections: List<Int>?): Promise<List<DeckColor>, Unit, Unit> {
            val query = query.trim()
            val promise = DeferredObject<List<DeckColor>, Unit, Unit>()

            if (query.isEmpty()) {
                return promise.resolve(emptyList()).promise()
            }

            DeckDatabase.handler.post {
                var collectionFilter = ""

                // Ids are joined straight into the SQL text; null or an empty list skips filtering.
                if (collections != null && collections.isNotEmpty()) {
                    val collectionConditions = collections.map { "c.collection = $it" }
                    collectionFilter = "WHERE " + TextUtils.join(" OR ", collectionConditions)
                }

                try {
                    // The subquery picks FtsColor rowids that match the text, ordered by rank, and
                    // joins them to Color by id; the collection filter and a bound limit of 500
                    // rows follow.
                    val cursor = DeckDatabase.database.rawQuery("SELECT " + TextUtils.join(",", DeckColor.columns) +
                            " FROM Color c INNER JOIN (SELECT rowid FROM FtsColor WHERE FtsColor MATCH ? ORDER BY rank) fts ON (c.id = fts.rowid)" +
                            collectionFilter +
                            " LIMIT ?",
                            arrayOf(query, "500"))
                    val colors = mutableListOf<DeckColor>()
                    while (cursor.moveToNext()) {
                        colors.add(DeckColor.fromCursor(cursor))
                    }
                    cursor.close()
                    promise.resolve(colors)
                } catch (e: Throwable) {
                    promise.reject(Unit)
                }
            }

            return promise.promise()
        }

        /**
         * Returns at most ten rows ordered by ciede2000 distance; when maxDeltaE is given, only
         * distances strictly below it are kept.
         */
        fun searchByDeltaE(observation: Observation, maxDeltaE: Double?, collections: List<Int>?): Promise<List<ColorMatch>, Void, Void> {
            val promise = DeferredObject<List<ColorMatch>, Void, Void>()

            DeckDatabase.handler.post {
                // Converted to D50 to match the illuminant that fromCursor gives stored colors, so
                // both sides of ciede2000 share one reference white.
                val lab = observation.lab.withIlluminant(Illuminant.D50)

                val conditions = mutableListOf<String>()
                val values = mutableListOf<String>()
                var groupBy = ""
                var orderBy = "deltae ASC"

                // Each id gets its own placeholder, bound from values. For example, collections 3
                // and 7 with maxDeltaE 5.0 give (collection=? OR collection=?) AND deltae < 5.0,
                // with values 3 and 7.
                if (collections != null && collections.isNotEmpty()) {
                    val collectionConditions = collections.map { "collection=?" }
                    conditions.add("(" + TextUtils.join(" OR ", collectionConditions) + ")")
                    for (collection in collections) {
                        values.add(collection.toString())
                    }

                    // With more than one collection, rows are grouped per collection and ordered
                    // by each group's smallest distance, giving at most one row per collection; a
                    // single collection is returned ungrouped.
                    if (collections.size > 1) {
                        groupBy = "collection"
                        orderBy = "min(deltae) ASC"
                    }
                }

                if (maxDeltaE != null) {
                    conditions.add("deltae < $maxDeltaE")
                }

                // The observed Lab numbers are formatted into the SQL text, and the result is
                // aliased deltae, the name used by the condition and ordering above.
                val ciede2000expression = "ciede2000(${lab.lightness},${lab.greenRed},${lab.blueYellow},l1,a1,b1) AS deltae"
                val cursor = DeckDatabase.database.query("Color", DeckColor.columns + ciede2000expression, TextUtils.join(" AND ", conditions), values.toTypedArray(), groupBy, null, orderBy, "10")
                // Only adjacent repeats are dropped. Because rows arrive ordered by distance, the
                // closer of two consecutive same-code rows is the one kept.
                val matches = mutableListOf<ColorMatch>()
                while (cursor.moveToNext()) {
                    val color = DeckColor.fromCursor(cursor)
                    val match = ColorMatch(observation, color)

                    // Skip a match whose code repeats the one added just before it
                    if (matches.lastOrNull()?.secondaryColor?.code != match.secondaryColor?.code) {
                        matches.add(match)
                    }
                }
                cursor.close()
                promise.resolve(matches)
            }

            return promise.promise()
        }
    }
}
