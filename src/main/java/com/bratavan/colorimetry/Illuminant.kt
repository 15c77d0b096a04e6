/*
 * Enumerates reference illuminants, each tied to an integer code that is the only thing written to
 * a Parcel or to JSON. Each constant can produce its reference white as a Tristimulus with Y fixed
 * at 1.0. The Parcel creator and the Gson adapter both map a code back by searching the constants,
 * and both fall back to D50 when no constant matches.
 */
package com.bratavan.colorimetry

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

enum class Illuminant(val code: Int): Parcelable {
    D50 (1),
    D55 (2),
    D65 (3),
    D75 (4),
    A (5),
    F11 (6);

    fun whitePoint(): Tristimulus {
        return when (this) {
            D50 -> Tristimulus(0.96422, 1.0, 0.82521, D50)
            D55 -> Tristimulus(0.95682, 1.0, 0.92149, D55)
            D75 -> Tristimulus(0.94972, 1.0, 1.22638, D75)
            A -> Tristimulus(1.09850, 1.0, 0.35585, A)
            F11 -> Tristimulus(1.00962, 1.0, 0.6435, F11)
            else -> Tristimulus(0.95047, 1.0, 1.08883, D65)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Illuminant> {
            override fun createFromParcel(parcel: Parcel): Illuminant {
                val code = parcel.readInt()
                // A code outside 1–6, for example 9, yields D50 rather than an exception.
                return Illuminant.values().find { it.code == code } ?: Illuminant.D50
            }

            override fun newArray(size: Int): Array<Illuminant?> {
                return arrayOfNulls(size)
            }
        }
    }

    class IlluminantAdapter : TypeAdapter<Illuminant>() {
        override fun write(out: JsonWriter, value: Illuminant?) {
            if (value == null) out.nullValue() else out.value(value.code)
        }

        override fun read(r: JsonReader): Illuminant {
            // A non-numeric token, such as a string or JSON null, is consumed with skipValue so
            // the reader stays on the next value, and D50 is returned.
            return if (r.peek() != JsonToken.NUMBER) {
                r.skipValue()
                Illuminant.D50
            } else {
                val code = r.nextInt()
                Illuminant.values().find { it.code == code } ?: Illuminant.D50
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
    }

    override fun describeContents(): Int {
        return 0
    }
}
