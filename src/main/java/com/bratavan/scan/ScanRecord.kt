/*
 * Captures one colour match as a flat record for JSON output through the companion Gson instance.
 * Every exposed field is fixed at construction: the signed-in user's uid, the primary colour's
 * serial, Lab observation, ambient reading and source, the secondary colour's code and Lab value,
 * the match's delta E, the app's package name, and the collection name and code looked up from the
 * secondary colour. Missing strings become empty, while missing Lab values, source and delta E
 * stay null.
 */
package com.bratavan.scan

import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.ColorCollection
import com.bratavan.firebase.AppContext
import com.bratavan.firebase.UnixTimestampDateAdapter
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.colorimetry.ObservationSource
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

class ScanRecord(match: ColorMatch, firebaseUser: FirebaseUser?, saved: Boolean) {

    /**
     * Empty when no user is signed in.
     */
    @Expose
    @SerializedName("user")
    private val user: String =
            firebaseUser?.uid ?: ""
    @Expose
    @SerializedName("code")
    private val code: String = match.secondaryColor?.code ?: ""
    @Expose
    @SerializedName("deltae")
    private val deltae: Double? = match.deltaE
    @Expose
    @SerializedName("serialNumber")
    private val serialNumber: String = match.primaryColor?.serial ?: ""
    @Expose
    @SerializedName("saved")
    private val saved: Boolean = saved

    @Expose
    @SerializedName("observation")
    private val observation: LabColor? = match.primaryColor?.lab
    @Expose
    @SerializedName("ambient")
    private val ambient: LabColor? = match.primaryColor?.ambient

    @Expose
    @SerializedName("match")
    private val match: LabColor? = match.secondaryColor?.lab

    @Expose
    @SerializedName("source")
    private val source: ObservationSource? = match.primaryColor?.source
    @Expose
    @SerializedName("bundle")
    private val bundle: String
    @Expose
    @SerializedName("collection")
    private val collection: String
    @Expose
    @SerializedName("collectionCode")
    private val collectionCode: String


    /**
     * bundle is the application package name, taken from the application context that AppContext
     * holds.
     */
    init {
        val applicationContext =
                AppContext.requireApplication().applicationContext
        bundle = applicationContext.packageName

        // A match without a secondary colour, or whose collection code is not found, leaves
        // collection and collectionCode empty.
        val colorCollection = match.secondaryColor?.let { ColorCollection.findByCode(it.collection) }
        collection = colorCollection?.name ?: ""
        collectionCode = colorCollection?.code ?: ""
    }

    companion object {
        val gson: Gson = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Date::class.java, UnixTimestampDateAdapter())
            .registerTypeAdapter(
                ObservationSource::class.java,
                ObservationSource.SourceAdapter()
            )
                .registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantAdapter())
            .create()
    }


}
