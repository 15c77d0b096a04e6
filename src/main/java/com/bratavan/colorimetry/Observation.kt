/*
 * Records one color reading: the source that produced it, its Lab value, an optional ambient Lab
 * value and an optional serial. A location and a timestamp are kept outside the constructor. The
 * timestamp starts at construction time, and only the Parcel constructor or Gson's field
 * deserialization of "t" replaces it. Writing and reading a Parcel follow one fixed field order,
 * with the nested enum and LabColor values handled by their own Parcelable code.
 */
package com.bratavan.colorimetry

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

class Observation(@field:Expose
                  @field:SerializedName("src") public val source: ObservationSource,
                  @field:Expose
                  @field:SerializedName("lab") public val lab: LabColor,
                  @field:Expose
                  @field:SerializedName("amb") public var ambient: LabColor?,
                  @field:Expose
                  @field:SerializedName("ser") public val serial: String?): Parcelable {
    companion object {
        @JvmField
        val CREATOR = ObservationCreator()
    }

    /**
     * The parcel order is source, lab, ambient, serial, location, then timestamp, and it must
     * match writeToParcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable<ObservationSource>(ObservationSource::class.java.classLoader),
            parcel.readParcelable<LabColor>(LabColor::class.java.classLoader),
            parcel.readParcelable<LabColor>(LabColor::class.java.classLoader),
            parcel.readString()) {
        // location and timestamp are assigned after the primary constructor runs, because they are
        // not constructor parameters.
        location = parcel.readParcelable(Location::class.java.classLoader)
        // The long is epoch milliseconds as written by writeToParcel, so the restored Date matches
        // the original to the millisecond.
        timestamp = Date(parcel.readLong())
    }

    @field:Expose
    @field:SerializedName("t")
    private var timestamp: Date = Date()
    @field:Expose
    @field:SerializedName("loc")
    public var location: Location? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(source, flags)
        parcel.writeParcelable(lab, flags)
        // A null ambient or location still goes through writeParcelable, and readParcelable
        // returns null for it when reading back.
        parcel.writeParcelable(ambient, flags)
        parcel.writeString(serial)
        parcel.writeParcelable(location, flags)
        parcel.writeLong(timestamp.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ObservationCreator: Parcelable.Creator<Observation> {
        override fun createFromParcel(parcel: Parcel): Observation {
            return Observation(parcel)
        }

        override fun newArray(size: Int): Array<Observation?> {
            return arrayOfNulls(size)
        }
    }
}
