/*
 * Names the origin of an observation with a stable integer code, and exposes whether it is a Nix
 * device, a translated label and an icon resource. Only the code is persisted: the Gson adapter
 * writes it as a JSON number and the Parcel writes it as an int. Both readers map an unknown code
 * to Manual.
 */
package com.bratavan.colorimetry

import android.os.Parcel
import android.os.Parcelable
import com.bratavan.firebase.DeviceIcons
import com.bratavan.firebase.TranslationStore
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

enum class ObservationSource(val code: Int): Parcelable {
    NixPro (1),
    Demo (2),
    Manual (3),
    NixMini (4);

    /**
     * The initializer does not depend on the constant, so every constant gets the same drawable.
     */
    public val iconRes: Int = DeviceIcons.Drawable.device_icon_nix

    val isNixDevice: Boolean
        get() {
            // Manual is the only constant that reaches else, so only NixPro and NixMini return
            // true.
            return when (this) {
                NixPro -> true
                Demo -> false
                NixMini -> true
                else -> {
                    false
                }
            }
        }

    val label: String
        get() {
            // The label is looked up on every access, with one translation key per constant; the
            // when lists all four constants, so it needs no else.
            return when (this) {
                NixPro -> TranslationStore.translate("Deck_ObservationSource_NixPro")
                Demo -> TranslationStore.translate("Deck_ObservationSource_Demo")
                Manual -> TranslationStore.translate("Deck_ObservationSource_Manual")
                NixMini -> TranslationStore.translate("Deck_ObservationSource_NixMini")
            }
        }

    class SourceAdapter : TypeAdapter<ObservationSource>() {
        override fun write(out: JsonWriter, value: ObservationSource?) {
            if (value == null) out.nullValue() else out.value(value.code)
        }

        override fun read(r: JsonReader): ObservationSource {
            // A non-numeric token, such as a string or JSON null, is skipped so the reader stays
            // aligned, and Manual is returned.
            return if (r.peek() != JsonToken.NUMBER) {
                r.skipValue()
                ObservationSource.Manual
            } else {
                val code = r.nextInt()
                ObservationSource.values().find { it.code == code } ?: ObservationSource.Manual
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<ObservationSource> {
            override fun createFromParcel(parcel: Parcel): ObservationSource {
                val code = parcel.readInt()
                return ObservationSource.values().find { it.code == code } ?: ObservationSource.Manual
            }

            override fun newArray(size: Int): Array<ObservationSource?> {
                return arrayOfNulls(size)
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
