/*
 * Models one entry of a project, with a type-specific detail, and stores it under the
 * "project-item" node in Firebase. save() assigns or reuses a key, stamps dbOrder and writes the
 * Gson-derived value, settling a promise through SaveCallback. Reading goes through
 * SNAPSHOT_PARSER, whose Gson sends ProjectItem to Deserializer. That deserializer parses the
 * common fields first and then picks the detail class from the parsed type. ProjectTypeAdapter
 * stores the type as its short code and maps anything it does not recognize to UNKNOWN.
 */
package com.bratavan.projects.model

import android.location.Location
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.firebase.SortedSnapshotList
import com.bratavan.firebase.UnixTimestampDateAdapter
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.ObservationSource
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class ProjectItem(projectID: String, owner: String, detail: ProjectDetail) {
    @com.google.gson.annotations.SerializedName("project")
    @com.google.gson.annotations.Expose
    var projectId = ""
    @com.google.gson.annotations.SerializedName("owner")
    @com.google.gson.annotations.Expose
    var owner = ""
    @com.google.gson.annotations.SerializedName("type")
    @com.google.gson.annotations.Expose
    var type = ProjectType.UNKNOWN
    @com.google.gson.annotations.SerializedName("time")
    @com.google.gson.annotations.Expose
    var time = Date()
    @com.google.gson.annotations.SerializedName("dborder")
    @com.google.gson.annotations.Expose
    var dbOrder = ""

    @com.google.gson.annotations.SerializedName("detail")
    @com.google.gson.annotations.Expose
    var detail: ProjectDetail? = null

    /**
     * Not exposed, so it is not stored; it comes from the pushed reference or the snapshot key,
     * and equality and hashing depend on it.
     */
    var key = ""

    init {
        this.detail = detail
        // The type is derived from the detail, and Deserializer later uses it to choose the detail
        // class.
        this.type = detail.getType()
        this.projectId = projectID
        this.owner = owner
    }

    /**
     * A new item gets a pushed key; dborder puts it under its project's key, which is how a
     * project's items are queried.
     */
    fun save(): Promise<ProjectItem, Exception, Void?> {
        val p = DeferredObject<ProjectItem, Exception, Void?>()
        // An empty key marks an unsaved item, which gets push(); otherwise the existing child is
        // overwritten.
        val ref = FirebaseRepository.instance.root().child(KIND).let { if (key.isEmpty()) it.push() else it.child(key) }
        // The key must be set before dbOrder is built from it; both stay set even if the write is
        // rejected.
        key = ref.key!!
        // For projectId "p1" and key "k9", dbOrder is "p1_k9".
        dbOrder = "${projectId}_$key"
        ref.setValue(FirebaseRepository.toPlainValue(GSON.toJsonTree(this)), SaveCallback(this, p))
        return p.promise()
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if(other is ProjectItem) {
            return other.key == this.key
        }
        return false
    }

    companion object {
        val KIND = "project-item"
        /**
         * Registering Deserializer for ProjectItem sends every fromJson call on this instance
         * through it; writing is unaffected because it is only a JsonDeserializer.
         */
        val GSON = GsonBuilder()
                .registerTypeAdapter(ProjectItem::class.java, Deserializer())
                .registerTypeAdapter(Date::class.java, UnixTimestampDateAdapter())
                .registerTypeAdapter(Location::class.java, LocationTypeAdapter())
                .registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantAdapter())
                .registerTypeAdapter(ProjectType::class.java, ProjectType.ProjectTypeAdapter())
                .registerTypeAdapter(ObservationSource::class.java, ObservationSource.SourceAdapter())
                .excludeFieldsWithoutExposeAnnotation().create()
        /**
         * The pattern ends in a literal 'Z', so the companion init switches the formatter to UTC
         * to make that suffix accurate.
         */
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

        init {
            DATE_FORMAT.timeZone = TimeZone.getTimeZone("UTC")
        }

        val SNAPSHOT_PARSER: SortedSnapshotList.SnapshotMapper<ProjectItem> = object : SortedSnapshotList.SnapshotMapper<ProjectItem> {
            override fun map(dataSnapshot: DataSnapshot): ProjectItem {
                val item = GSON.fromJson(GSON.toJsonTree(dataSnapshot.value), ProjectItem::class.java)
                // The key is not in the stored JSON, so it is taken from the snapshot; the !!
                // throws for a snapshot without a key.
                item.key = dataSnapshot.key!!
                return item
            }
        }

    }

    class SaveCallback(private val item: ProjectItem,
                       private val promise: DeferredObject<ProjectItem, Exception, Void?>): DatabaseReference.CompletionListener {
        override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
            if(error != null) {
                // The DatabaseError is wrapped in a plain Exception that carries only its message.
                promise.reject(Exception(error.message))
                return
            }
            promise.resolve(item)
        }
    }

    /**
     * code is the stored string, and UNKNOWN writes an empty code.
     */
    enum class ProjectType(val code: String) {
        COLOR("color"),
        UNKNOWN("");

        class ProjectTypeAdapter : TypeAdapter<ProjectType>() {
            override fun write(out: JsonWriter, value: ProjectType?) {
                if(value == null) {
                    out.nullValue()
                    return
                }
                out.value(value.code)
            }

            override fun read(r: JsonReader): ProjectType {
                // A non-string token, such as null or a number, is skipped so the reader stays
                // positioned correctly, and it maps to UNKNOWN.
                if (r.peek() != JsonToken.STRING) {
                    r.skipValue()
                    return UNKNOWN
                }
                val str = r.nextString()
                // A linear scan by code: "color" yields COLOR, while "photo" falls through to
                // UNKNOWN.
                for (t in ProjectType.values()) {
                    if(t.code == str) {
                        return t
                    }
                }
                return UNKNOWN
            }
        }
    }

    private class Deserializer: JsonDeserializer<ProjectItem> {

        /**
         * This separate Gson has no ProjectItem deserializer, so parsing the item here does not
         * recurse back into this class.
         */
        private val gson: Gson = GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date::class.java, UnixTimestampDateAdapter())
                .registerTypeAdapter(Location::class.java, LocationTypeAdapter())
                .registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantAdapter())
                .registerTypeAdapter(ProjectType::class.java, ProjectType.ProjectTypeAdapter())
                .registerTypeAdapter(ObservationSource::class.java, ObservationSource.SourceAdapter())
                .create()

        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): ProjectItem {
            val obj = json.asJsonObject
            val detailVal = obj.get("detail")
            // detail is removed before parsing because ProjectDetail is an interface that Gson
            // cannot build; the removal also changes the JsonElement the caller passed in.
            obj.remove("detail")

            val result: ProjectItem = gson.fromJson(json, ProjectItem::class.java)

            // The detail's concrete class depends on the item's type, so it is parsed on its own.
            when (result.type) {
                // Parsing goes back through the calling Gson's context, so the adapters registered
                // there apply to ColorDetail; any type other than COLOR leaves detail null.
                ProjectItem.ProjectType.COLOR -> result.detail = context.deserialize(detailVal, ColorDetail::class.java)
                else -> {}
            }
            return result
        }
    }
}
