/*
 * Models a named color project owned by a user and stores it under the "project" node of the
 * Firebase database. save() writes the whole object, pushing a new child when there is no key yet,
 * and settles a jdeferred promise when the write completes. load() and SNAPSHOT_PARSER turn a
 * stored snapshot back into a Project through the same Gson setup. Only @Expose fields are
 * serialized, so key is kept outside the stored value and restored from the snapshot key. Equality
 * and hashing use the key alone.
 */
package com.bratavan.projects.model

import com.bratavan.firebase.FirebaseRepository
import com.bratavan.firebase.SortedSnapshotList
import com.bratavan.firebase.UnixTimestampDateAdapter
import com.bratavan.colorimetry.ColorPalette
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.gson.GsonBuilder
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.text.DateFormat
import java.util.Date

class Project(owner: String) {
    /**
     * Not exposed, so it is never written into the stored value; it stays null until save() or the
     * snapshot parser sets it.
     */
    var key: String? = null
    @com.google.gson.annotations.SerializedName("name")
    @com.google.gson.annotations.Expose var name = ""
    @com.google.gson.annotations.SerializedName("owner")
    @com.google.gson.annotations.Expose private var owner = ""
    @com.google.gson.annotations.SerializedName("created")
    @com.google.gson.annotations.Expose private var created = Date()
    @com.google.gson.annotations.SerializedName("updated")
    @com.google.gson.annotations.Expose var updated = Date()
    @com.google.gson.annotations.SerializedName("colors")
    @com.google.gson.annotations.Expose var colors = ArrayList<LabColor>()
    @com.google.gson.annotations.SerializedName("location")
    @com.google.gson.annotations.Expose var location: String? = null
    @com.google.gson.annotations.SerializedName("emptyColor")
    @com.google.gson.annotations.Expose var emptyColor: LabColor

    /**
     * Falls back to the creation date in the locale's medium format when name is blank, so a name
     * of "  " shows the date instead.
     */
    val displayName: String
        get() {
            return if(name.trim().isEmpty()) {
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(this.created)
            } else name
        }

    init {
        // emptyColor is non-null but has no initializer, so it must be assigned here.
        this.emptyColor = ColorPalette.slate.shade050
        this.owner = owner
    }

    fun save(): Promise<Project, DatabaseError?, Void?> {
        // An empty owner is thrown directly to the caller rather than reported through the
        // promise.
        if(this.owner.isNullOrEmpty()) {
            throw Throwable("empty owner")
        }
        val p = DeferredObject<Project, DatabaseError?, Void?>()
        // push() creates a new unique child key on the client, so the key is known before the
        // write finishes.
        val ref: DatabaseReference = FirebaseRepository.instance.root().let {
            return@let if (this.key == null) {
                it.child(TYPE_NAME).push()
            } else {
                it.child(TYPE_NAME).child(this.key!!)
            }
        }
        // The object goes through Gson first, so only @Expose fields and the registered adapters
        // shape what is stored.
        ref.setValue(FirebaseRepository.toPlainValue(GSON.toJsonTree(this)), object: DatabaseReference.CompletionListener {
            override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                if(error != null) {
                    p.reject(error)
                    return
                }
                p.resolve(this@Project)
            }
        })
        // The key is assigned right after setValue is called and before the completion callback,
        // so a new project keeps its pushed key even if the write is later rejected.
        this.key = ref.key
        return p.promise()
    }

    /**
     * Two unsaved projects with a null key both hash to 0 and compare equal.
     */
    override fun hashCode(): Int {
        return key?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if(other is Project) {
            return other.key == key
        }
        return false
    }

    companion object {
        const val TYPE_NAME = "project"
        val GSON = GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date::class.java, UnixTimestampDateAdapter())
                .registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantAdapter())
                .create()

        val SNAPSHOT_PARSER: SortedSnapshotList.SnapshotMapper<Project> = object : SortedSnapshotList.SnapshotMapper<Project> {
            override fun map(dataSnapshot: DataSnapshot): Project {
                // The snapshot value is turned into a Gson tree and parsed as a Project; key is
                // set afterwards because it is not part of the stored JSON.
                val result = GSON.fromJson<Project>(GSON.toJsonTree(dataSnapshot.value), Project::class.java)
                result.key = dataSnapshot.key
                return result
            }
        }

        /**
         * Reads the stored project once.
         */
        fun load(key: String): Promise<Project?, Unit?, Void?> {
            // A single-value listener settles the promise once, and later changes to the project
            // are not followed.
            val p = DeferredObject<Project?, Unit?, Void?>()
            FirebaseRepository.instance.root().child(TYPE_NAME).child(key).addListenerForSingleValueEvent(ProjectValueListener(p))
            return p.promise()
        }

        class ProjectValueListener(private val promise: DeferredObject<Project?, Unit?, Void?>) : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val account = SNAPSHOT_PARSER.map(snapshot)
                if(account == null) {
                    promise.reject(Unit)
                    return
                }
                promise.resolve(account)
            }

            /**
             * A cancelled read rejects with Unit, so the DatabaseError itself is not passed on.
             */
            override fun onCancelled(err: DatabaseError) {
                promise.reject(Unit)
            }
        }
    }


}
