/*
 * Represents XYZ values tagged with the illuminant they are relative to, and moves them between
 * illuminants and into Lab. adaptTo builds a Bradford matrix from the two white points and applies
 * it to the column vector from toMatrix. toLab divides by the white point and applies the Lab
 * transfer. The companion also holds the XYZ-to-linear-RGB matrix and the gamma function used by
 * LabColor.toRgb.
 */
package com.bratavan.colorimetry

import org.ejml.simple.SimpleMatrix
import kotlin.math.pow

class Tristimulus(val x: Double, val y: Double, var z: Double, private val illuminant: Illuminant) {
    companion object {
        private val bradford = SimpleMatrix(arrayOf(
                doubleArrayOf(0.8951, 0.2664, -0.1614),
                doubleArrayOf(-0.7502, 1.7135, 0.0367),
                doubleArrayOf(0.0389, -0.0685, 1.0296)
        ))

        internal val xyzToRgb = SimpleMatrix(arrayOf(
                doubleArrayOf(3.2404542, -1.5371385, -0.4985314),
                doubleArrayOf(-0.9692660,  1.8760108,  0.0415560),
                doubleArrayOf(0.0556434, -0.2040259,  1.0572252)
        ))

        // Bradford chromatic adaptation between the white points of two illuminants
        private fun adaptationMatrix(from: Illuminant, to: Illuminant): SimpleMatrix {
            if (from == to) return SimpleMatrix.identity(3)
            val fromWp = bradford.mult(from.whitePoint().toMatrix())
            val toWp   = bradford.mult(to.whitePoint().toMatrix())
            // Each diagonal entry is the target white divided by the source white in Bradford
            // space, so the final matrix maps the source white exactly onto the target white.
            val block  = SimpleMatrix.diag(toWp[0, 0] / fromWp[0, 0],
                    toWp[1, 0] / fromWp[1, 0],
                    toWp[2, 0] / fromWp[2, 0])
            return bradford.invert().mult(block).mult(bradford)
        }
    }

    fun toLab(): LabColor {
        val wp = this.illuminant.whitePoint()
        val dX = x / wp.x
        val dY = y / wp.y
        val dZ = z / wp.z

        // Above 0.008856 the cube root of the ratio is used; otherwise a linear segment applies.
        // XYZ equal to the white point gives fX=fY=fZ=1, so L=100 and a=b=0.
        val fX = if (dX <= 0.008856) (903.3 * dX + 16.0) / 116.0 else dX.pow(0.33333333333333333333333333333)
        val fY = if (dY <= 0.008856) (903.3 * dY + 16.0) / 116.0 else dY.pow(0.33333333333333333333333333333)
        val fZ = if (dZ <= 0.008856) (903.3 * dZ + 16.0) / 116.0 else dZ.pow(0.33333333333333333333333333333)

        return LabColor(116.0 * fY - 16.0, 500 * (fX - fY), 200.0 * (fY - fZ), illuminant)
    }

    fun adaptTo(target: Illuminant): Tristimulus {
        if (target == illuminant) return this
        val result = Tristimulus.adaptationMatrix(illuminant, target).mult(toMatrix())
        return Tristimulus(result.get(0, 0), result.get(1, 0), result.get(2, 0), target)
    }

    internal fun toMatrix(): SimpleMatrix {
        return SimpleMatrix(3, 1, true, x, y, z)
    }

    // Standard sRGB companding: linear RGB → sRGB
    object SrgbGamma : (Double) -> Double {
        override fun invoke(value: Double): Double {
            // For example, 0.5 encodes to about 0.735, while 0.001 falls in the linear part and
            // gives 0.01292.
            return if (value <= 0.0031308) 12.92 * value
            else 1.055 * value.pow(1.0 / 2.4) - 0.055
        }
    }
}
