/*
 * Pairs a sampled Observation with a DeckColor and renders the pair as styled text for display.
 * buildSpannable builds up to three lines: the bold code with an optional colored dot, a line with
 * page, name and collection, and an optional numeric difference. It reads the difference from the
 * lazy deltaE property, which runs the CIEDE2000 formula on both Lab values. With no DeckColor the
 * text is empty, and with either Lab value missing deltaE is null, which hides both difference
 * outputs. The class is Parcelable: the Parcel constructor reads the two colors in the same order
 * that writeToParcel writes them.
 */
package com.bratavan.deck.color

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import com.bratavan.colorimetry.LabColor
import com.bratavan.colorimetry.Observation
import com.bratavan.deck.DeckConfiguration
import com.bratavan.deck.DisplayConfig
import com.bratavan.deck.ResourceIds
import com.bratavan.deck.data.DeckColor
import com.bratavan.deck.data.ColorCollection
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.text.DecimalFormat
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A ColorMatch holds a primary color (eg. a sampled color) and its closest match as a match color.
 *
 * @constructor Build a match.
 *
 * @param primaryColor The primary color in the match.
 * @param secondaryColor The "close match" color to the primaryColor.
 */
class ColorMatch(
        @JvmField
        @Expose
        @SerializedName("obs")
        val primaryColor: Observation? = null,
        @JvmField
        @Expose
        @SerializedName("cm")
        val secondaryColor: DeckColor? = null
) : Parcelable {
    private val weight = 0.8

    /**
     * Reads the two colors in the order writeToParcel writes them, primary first. Changing either
     * side alone would hand each parcelable to the wrong reader.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Observation::class.java.classLoader),
        parcel.readParcelable(DeckColor::class.java.classLoader)
    ) {
    }

    /**
     * Prefers the matched deck color's Lab value and falls back to the sampled one, so it is null
     * only when neither color carries a Lab value.
     */
    val preferredColor: LabColor? get() {
        return secondaryColor?.lab ?: primaryColor?.lab
    }

    /**
     * tintColor is the background the text will sit on and decides whether the text is white or
     * black. A null config falls back to the shared default display configuration.
     */
    internal fun buildSpannable(context: Context, tintColor: LabColor?, config: DisplayConfig? = null, otherMatches: List<ColorMatch> = emptyList()): Spannable {
        // Without a matched deck color there is nothing to describe, so an empty span is returned
        // before any resource is touched.
        if (secondaryColor == null) {
            return SpannableString("")
        }

        // Dark backgrounds get white text: a tint lightness of 50 gives white, while 80 or a
        // missing tint gives black.
        val textColor = if (tintColor != null && tintColor.lightness < 70.0) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        // Keeps the RGB of the text color but replaces its alpha with a fixed partial value. This
        // dimmed variant is used for the second line, the page icon and the difference line.
        val snipColor = 0x99000000.toInt() or (textColor and 0x00FFFFFF)

        val sConfig = config ?: DeckConfiguration.instance.displayConfigDefault

        val snippetCode = secondaryColor.code.trim()
        val snippetName = SpannableString(secondaryColor.name.trim())
        var snippetPage: SpannableString = SpannableString("")
        // A page of zero or less means no page, so neither the icon nor the number is shown.
        if (secondaryColor.page > 0) {
            val pageSpan = ImageSpan(context, ResourceIds.DrawableIds.document, ImageSpan.ALIGN_BASELINE)
            pageSpan.drawable.setTint(snipColor)
            // The two leading spaces leave index 0 for the icon span and a gap before the number;
            // page 12 becomes icon, space, "12".
            snippetPage = SpannableString("  " + secondaryColor.page.toString())
            snippetPage.setSpan(pageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // first line: large code and delta indicator
        val codeFont = SpannableString(snippetCode)
        // Sizes here and below are in density-independent pixels because the second argument is
        // true.
        codeFont.setSpan(AbsoluteSizeSpan(17, true), 0, codeFont.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        codeFont.setSpan(StyleSpan(Typeface.BOLD), 0, codeFont.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        codeFont.setSpan(ForegroundColorSpan(textColor), 0, codeFont.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val collectionCode = secondaryColor.collection
        // An unknown collection code yields an empty name, which the filter below drops.
        val snippetCollection = SpannableString(
            ColorCollection.findByCode(collectionCode)?.name ?: ""
        )

        // Empty pieces are dropped and the rest are joined so that the first gets a leading
        // newline and later ones a slash separator. With page 3, name "Red" and no collection, the
        // result is a newline, the page piece, then " / Red". If all three pieces are empty, the
        // builder stays empty and no second line appears.
        val secondaryString = arrayOf(snippetPage, snippetName, snippetCollection)
            .filter {
                it.isNotEmpty()
            }
            .fold(SpannableStringBuilder()) { builder, nextSnip ->
                if (builder.isEmpty()) {
                    builder.append("\n")
                } else {
                    builder.append(" / ")
                }

                builder
                    .append(nextSnip)
            }

        // second line: the secondary stuff
        secondaryString.setSpan(AbsoluteSizeSpan(12, true), 0, secondaryString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        secondaryString.setSpan(ForegroundColorSpan(snipColor), 0, secondaryString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val dString = SpannableStringBuilder()

        // build the first line
        dString.append(codeFont)

        // add the delta e indicator
        val delta = deltaE
        // The dot and the number below both need deltaE. It is read once into delta, and the lazy
        // property computes it only on first use.
        if (sConfig.deltaIndicatorEnabled && delta != null) {
            // Thresholds are strict upper bounds checked in order. With green 2.0 and orange 5.0,
            // a delta of 1.9 is green, 3.4 takes the middle color, and exactly 5.0 is red.
            val dotColor = if (delta < sConfig.deltaIndicatorGreen) {
                Color.GREEN
            } else if (delta < sConfig.deltaIndicatorOrange) {
                -0x8100
            } else {
                Color.RED
            }

            val dim = 8f
            // Converts the 8 dip dot size to whole pixels for the current screen density. The
            // bounds set below are what ImageSpan uses to size the glyph.
            val pxDim = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dim, context.resources.displayMetrics
            ).toInt()
            val oval = ShapeDrawable(OvalShape())
            oval.paint.color = dotColor
            oval.paint.style = Paint.Style.FILL

            val ovalStroke = ShapeDrawable(OvalShape())
            ovalStroke.paint.color = 0x0dffffff
            ovalStroke.paint.style = Paint.Style.STROKE
            ovalStroke.paint.strokeWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics
            )

            // The stroke layer is drawn over the filled oval, outlining the dot.
            val dotDrawable = LayerDrawable(arrayOf(oval, ovalStroke))
            dotDrawable.setBounds(0, 0, pxDim, pxDim)
            val dotSpan = ImageSpan(dotDrawable, ImageSpan.ALIGN_BASELINE)

            dString.append("  ")
            // The span covers only the second appended space, so one plain space separates the
            // code from the dot.
            dString.setSpan(dotSpan, dString.length - 1, dString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // add the second line
        dString.append(secondaryString)

        // third line: dE2000 data
        if (sConfig.deltaNumberEnabled && delta != null) {
            // Shows exactly one decimal digit using the default locale's formatting, so 2.36
            // prints as 2.4 and 3 as 3.0.
            val formatter = DecimalFormat()
            formatter.minimumFractionDigits = 1
            formatter.maximumFractionDigits = 1
            val deltaString = SpannableString("\ndE2000 ${formatter.format(delta)}")
            deltaString.setSpan(AbsoluteSizeSpan(12, true), 0, deltaString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            deltaString.setSpan(ForegroundColorSpan(snipColor), 0, deltaString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            dString.append(deltaString)
        }

        return dString
    }

    // CIEDE2000 difference between both colors, or null if either has no Lab value
    val deltaE: Double? by lazy {
        val point1 = primaryColor?.lab;
        val point2 = secondaryColor?.lab;
        if (point1 == null || point2 == null) {
            null;
        } else {
            // compare both colors under the secondary color's illuminant
            val point1Adapted = point1.withIlluminant(point2.illuminant);

            val L1 = point1Adapted.lightness;
            val a1 = point1Adapted.greenRed;
            val b1 = point1Adapted.blueYellow;

            val L2 = point2.lightness;
            val a2 = point2.greenRed;
            val b2 = point2.blueYellow;

            // Plain chroma of each color, averaged into C0 for the a-axis correction G.
            val C1 = sqrt(a1.pow(2) + b1.pow(2));
            val C2 = sqrt(a2.pow(2) + b2.pow(2));
            val C0 = (C1 + C2) / 2.0;

            // G rescales only the a axis and shrinks toward zero as mean chroma grows. At C0 = 25
            // the ratio is 0.5 and G is about 0.146.
            val G = 0.5 * (1.0 - sqrt(C0.pow(7)
                    / (C0.pow(7) + 25.0.pow(7))));
            val a1Prime =  (1.0 + G) * a1;
            val a2Prime =  (1.0 + G) * a2;

            val C1Prime = sqrt(a1Prime.pow(2) + b1.pow(2));
            val C2Prime = sqrt(a2Prime.pow(2) + b2.pow(2));

            // Hue is undefined for a neutral color, so it is set to zero. Otherwise the range of
            // atan2 is shifted from (-pi, pi] to [0, 2pi).
            val h1Prime = if (b1 == 0.0 && a1Prime == 0.0) {
                0.0
            } else {
                var hue1Prime = atan2(b1, a1Prime)
                if (hue1Prime < 0.0) {
                    hue1Prime += 2 * PI;
                }
                hue1Prime
            }
            val h2Prime = if (b2 == 0.0 && a2Prime == 0.0) {
                0.0
            } else {
                var hue2Prime = atan2(b2, a2Prime)
                if (hue2Prime < 0.0) {
                    hue2Prime += 2 * PI;
                }
                hue2Prime
            }

            // Only the square of the lightness term is used, so the order of subtraction does not
            // change the result.
            val deltaLPrime = point2.lightness - point1Adapted.lightness;
            val deltaCPrime = C2Prime - C1Prime;
            val CPrimeProduct = C1Prime * C2Prime;

            // When either chroma is zero, the hue difference carries no weight and is taken as
            // zero.
            val deltahPrime = if (CPrimeProduct == 0.0) {
                0.0
            } else {
                // Wraps the difference into [-pi, pi]: hues of 350 and 10 degrees give -340, which
                // becomes 20.
                var dhp = h2Prime - h1Prime;
                if (dhp < -1 * PI) {
                    dhp += 2 * PI;
                } else if (dhp > PI) {
                    dhp -= 2 * PI;
                }
                dhp;
            }

            val deltaHPrime = 2.0 * sqrt(CPrimeProduct) * sin(deltahPrime / 2.0);

            val LPrimeBar = (L1 + L2) / 2.0;
            val bCPrimeBar = (C1Prime + C2Prime) / 2.0;

            var hPrimeSum = h1Prime + h2Prime;

            // Mean hue on the circle. With hues 350 and 10 degrees the sum is 360 and the gap
            // exceeds 180; since the sum is not below 360, the mean is (360 - 360) / 2 = 0
            // degrees. If either chroma is zero, the sum is used unchanged.
            val hPrimeBar =
                if (CPrimeProduct == 0.0) {
                    hPrimeSum
                } else {
                    if (abs(h1Prime - h2Prime) <= PI) {
                        hPrimeSum / 2.0
                    } else {
                        if (hPrimeSum < 2 * PI) {
                            (hPrimeSum + 2 * PI) / 2.0
                        } else {
                            (hPrimeSum - 2 * PI) / 2.0
                        }
                    }
                }
            // T weights the hue scale Sh. Angles are in radians, so PI / 6 stands for 30 degrees
            // and PI / 30 for 6 degrees.
            val T = 1.0 -
                    0.17 * cos(hPrimeBar - PI / 6.0) +
                    0.24 * cos(2.0 * hPrimeBar) +
                    0.32 * cos(3.0 * hPrimeBar + PI / 30.0) -
                    0.20 * cos(4.0 * hPrimeBar - 63.0 * PI / 180.0);
            // The rotation angle peaks at a mean hue of 275 degrees, where the exponent is zero,
            // and fades quickly away from it. The hue is converted to degrees for that comparison.
            val deltaTheta = 30.0 * PI / 180.0 * exp(-((180.0 / PI * hPrimeBar - 275.0) / 25.0).pow(2.0));

            val Rc = 2.0 * sqrt(
                    bCPrimeBar.pow(7) /
                            (bCPrimeBar.pow(7) + 25.0.pow(7))
            );

            val Sl = 1.0 + ((0.015 * (LPrimeBar - 50.0).pow(2)) / sqrt(20.0 + (LPrimeBar - 50.0).pow(2)));

            val Sc = 1.0 + (0.045 * bCPrimeBar);

            val Sh = 1.0 + 0.015 * bCPrimeBar * T;

            val Rt = -sin(2.0 * deltaTheta) * Rc;

            // The 1.0 factors are the parametric weights for lightness, chroma and hue, all left
            // at one.
            val l = deltaLPrime / (1.0 * Sl);
            val c = deltaCPrime / (1.0 * Sc);
            val h = deltaHPrime / (1.0 * Sh);

            // Rt adds a cross term coupling the scaled chroma and hue differences near the
            // 275-degree region.
            sqrt(l.pow(2.0) + c.pow(2.0) + h.pow(2.0) + Rt * c * h);
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the primary color before the deck color, matching the read order in the Parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(primaryColor, flags)
        parcel.writeParcelable(secondaryColor, flags)
    }

    /**
     * It is named CREATOR so the platform can find it when rebuilding ColorMatch objects from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ColorMatch> {
        override fun createFromParcel(parcel: Parcel): ColorMatch {
            return ColorMatch(parcel)
        }

        override fun newArray(size: Int): Array<ColorMatch?> {
            return arrayOfNulls(size)
        }
    }
}
