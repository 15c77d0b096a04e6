package com.bratavan.deck

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * The deck's own image logic: shifts the Lab values of an 8-bit RGB image by (l, a, b), weighted
 * by an 8-bit single-channel mask (255 full shift, 0 none); pixels outside the mask stay as they
 * are.
 */
internal object DeckNative {
    fun shiftColor(image: Mat, mask: Mat, l: Double, a: Double, b: Double) {
        val lab = Mat()
        image.convertTo(lab, CvType.CV_32FC3, 1.0 / 255.0)
        Imgproc.cvtColor(lab, lab, Imgproc.COLOR_RGB2Lab)

        val weight = Mat()
        mask.convertTo(weight, CvType.CV_32FC1, 1.0 / 255.0)
        val weight3 = Mat()
        Core.merge(listOf(weight, weight, weight), weight3)
        val shift = Mat(lab.size(), CvType.CV_32FC3, Scalar(l, a, b))
        // A mask value of 128 gives a weight of 128/255 ≈ 0.50, so l = 10 raises L by about 5.
        Core.multiply(shift, weight3, shift)
        Core.add(lab, shift, lab)

        Imgproc.cvtColor(lab, lab, Imgproc.COLOR_Lab2RGB)
        lab.convertTo(lab, CvType.CV_8UC3, 255.0)
        // The masked copy leaves pixels with mask 0 exactly as they were, so only masked pixels
        // take the float Lab round trip.
        lab.copyTo(image, mask)

        for (m in listOf(lab, weight, weight3, shift)) m.release()
    }
}
