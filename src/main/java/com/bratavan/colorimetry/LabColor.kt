/*
 * Holds a Lab color tagged with its illuminant and converts it. toXyz inverts the Lab formulas
 * against the illuminant's white point. toRgb adapts that XYZ to D65, maps it through
 * Tristimulus's matrix and applies sRGB gamma. withIlluminant adapts the XYZ to another illuminant
 * and converts back with Tristimulus.toLab. Fields go to a Parcel in declaration order, and the
 * Parcel constructor reads them back in that same order.
 */
package com.bratavan.colorimetry

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.math.pow

class LabColor(@field:Expose
               @field:SerializedName("l") public val lightness: Double,
               @field:Expose
               @field:SerializedName("a") public val greenRed: Double,
               @field:Expose
               @field:SerializedName("b") public var blueYellow: Double,
               @field:Expose
               @field:SerializedName("i") public val illuminant: Illuminant): Parcelable {
    private constructor(): this(0.0, 0.0, 0.0, Illuminant.D50)
    companion object {
        @JvmField
        val CREATOR = LabCreator()
    }

    /**
     * Reads must stay in the order writeToParcel writes: three doubles, then the illuminant.
     */
    constructor(parcel: Parcel) : this(
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readParcelable<Illuminant>(Illuminant::class.java.classLoader)
    ) {
    }

    private fun toXyz(): Tristimulus {
        val fy = (this.lightness + 16.0) / 116.0
        val fx = fy + this.greenRed / 500.0
        val fz = fy - this.blueYellow / 200.0

        // An axis is cubed when its cube exceeds 0.008856; otherwise the linear segment is used.
        // For example, L=50 with a=b=0 gives fx=fy=fz=66/116≈0.569, whose cube ≈0.184, so
        // xr=yr=zr≈0.184 before scaling by the white point.
        val xr = if ((fx * fx * fx) > 0.008856) (fx * fx * fx) else (116.0 * fx - 16) / 903.3
        // The lightness cutoff 7.9996248 equals 903.3 × 0.008856, the same switch point expressed
        // on L instead of on the cube.
        val yr = if (this.lightness > 7.9996247999999985) ((this.lightness + 16) / 116.0).pow(3) else this.lightness / 903.3
        val zr = if ((fz * fz * fz) > 0.008856) (fz * fz * fz) else (116.0 * fz - 16) / 903.3

        val wp = this.illuminant.whitePoint()
        return Tristimulus(xr * wp.x, yr * wp.y, zr * wp.z, this.illuminant)
    }

    fun toRgb(): ColorPalette {
        // The multiply needs XYZ relative to D65, so the color is first expressed in its own
        // illuminant and then adapted; each resulting linear channel is gamma-encoded separately.
        val d65 = this.toXyz().adaptTo(Illuminant.D65).toMatrix()
        val rgb = Tristimulus.xyzToRgb.mult(d65)
        return ColorPalette(Tristimulus.SrgbGamma(rgb.get(0, 0)),
                Tristimulus.SrgbGamma(rgb.get(1, 0)),
                Tristimulus.SrgbGamma(rgb.get(2, 0)))
    }

    override fun toString(): String {
        return "LAB(" + this.lightness + "," + this.greenRed + "," + this.blueYellow + ")"
    }

    fun withIlluminant(target: Illuminant): LabColor {
        // When the illuminant already matches, the same instance is returned without a round trip.
        if (target == illuminant) return this
        return this.toXyz().adaptTo(target).toLab()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(lightness)
        parcel.writeDouble(greenRed)
        parcel.writeDouble(blueYellow)
        parcel.writeParcelable(illuminant, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    class LabCreator: Parcelable.Creator<LabColor> {
        override fun createFromParcel(parcel: Parcel): LabColor {
            return LabColor(parcel)
        }

        override fun newArray(size: Int): Array<LabColor?> {
            return arrayOfNulls(size)
        }
    }
}
