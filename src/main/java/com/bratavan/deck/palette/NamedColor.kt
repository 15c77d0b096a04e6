/*
 * Gson-mapped named color: a name string and a base Lab color under the D50 illuminant, both
 * exposed to Gson.
 */
package com.bratavan.deck.palette

import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NamedColor {

    @Expose
    @SerializedName("name")
    val name = ""

    @Expose
    @SerializedName("base")
    val base = LabColor(93.5822469211506, -0.486690686600399, 2.22246630705834, Illuminant.D50)

}
