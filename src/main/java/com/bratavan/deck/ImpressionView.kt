/*
 * A frame layout that stacks an indeterminate progress bar under a ZoomImageView and fills the
 * image by recoloring a bundled photo toward a tint. ImageProcessTask decodes "<name>.jpg" and
 * "<name>_mask.png", converts both to OpenCV mats, and passes the grey mask and the Lab difference
 * between the tint and the impression's base color, both taken under D65, to
 * DeckNative.shiftColor. ProcessStarter turns that task into a promise-pipe step, and bitmapCache
 * holds up to three such promises by key. BitmapApplier puts the finished bitmap into imageView
 * and bitmap, fades it in and notifies the load listener.
 */
package com.bratavan.deck

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.deck.palette.NamedColor
import com.bratavan.firebase.CustomAssets
import org.jdeferred.Promise
import org.jdeferred.DonePipe
import org.jdeferred.DoneCallback
import org.jdeferred.android.DeferredAsyncTask

class ImpressionView(context: Context): FrameLayout(context, null, 0) {

    companion object {
        private var nativeLoaded: Boolean = false
        /**
         * Synchronized so that concurrent background tasks load OpenCV and the native library at
         * most once per process; the flag is set before loading, so a failed load is not retried.
         */
        @Synchronized private fun loadNativeLibraries() {
            if (!nativeLoaded) {
                nativeLoaded = true
                org.opencv.android.OpenCVLoader.initDebug()
                System.loadLibrary("deck-native")
            }
        }

        /**
         * Keyed by String and capped at three entries, evicted in least-recently-used order; it
         * stores promises, so a pending result can be shared as well as a finished one.
         */
        internal val bitmapCache = LruCache<String, Promise<Bitmap, Throwable, Unit>>(3)
    }

    /**
     * Acting as a DonePipe, it ignores whatever the earlier promise resolved with and starts a
     * fresh ImageProcessTask, whose promise takes its place in the chain.
     */
    private class ProcessStarter(private val impression: NamedColor, private val tint: LabColor): DonePipe<Any?, Bitmap, Throwable, Unit> {
        override fun pipeDone(result: Any?): Promise<Bitmap, Throwable, Unit>? {
            val task = ImageProcessTask(impression, tint)
            task.execute()
            return task.promise()
        }

    }

    internal class ImageProcessTask(private val impression: NamedColor, private val tint: LabColor): DeferredAsyncTask<Unit, Unit, Bitmap>() {
        override fun doInBackgroundSafe(vararg params: Unit): Bitmap {
            loadNativeLibraries()

            // Both colors are brought to D65 so that their components can be subtracted directly;
            // for example, a tint lightness of 60 against a base lightness of 50 gives a lightness
            // shift of +10.
            val tint_d65 = tint.withIlluminant(Illuminant.D65)
            val impression_d65 = impression.base.withIlluminant(Illuminant.D65)

            val imageStream = CustomAssets.openCustomAsset("${impression.name}.jpg")
            // use closes each asset stream once it has been decoded.
            val img = imageStream.use { BitmapFactory.decodeStream(it) }
            val maskStream = CustomAssets.openCustomAsset("${impression.name}_mask.png")
            val mask = maskStream.use { BitmapFactory.decodeStream(it) }
            val source = org.opencv.core.Mat()
            val maskMat = org.opencv.core.Mat()
            // bitmapToMat produces four-channel RGBA mats, which is why both cvtColor calls below
            // convert from RGBA.
            org.opencv.android.Utils.bitmapToMat(img, source)
            org.opencv.android.Utils.bitmapToMat(mask, maskMat)
            val grey = org.opencv.core.Mat()
            val correctedImage = org.opencv.core.Mat()
            // mask to a single grey channel, image from RGBA to RGB
            org.opencv.imgproc.Imgproc.cvtColor(maskMat, grey, org.opencv.imgproc.Imgproc.COLOR_RGBA2GRAY)
            org.opencv.imgproc.Imgproc.cvtColor(source, correctedImage, org.opencv.imgproc.Imgproc.COLOR_RGBA2RGB)

            // Released explicitly to free their native memory as soon as the converted copies
            // exist.
            source.release()
            maskMat.release()
            with(DeckNative) {
                shiftColor(correctedImage, grey,
                    tint_d65.lightness - impression_d65.lightness,
                    tint_d65.greenRed - impression_d65.greenRed,
                    tint_d65.blueYellow - impression_d65.blueYellow)
            }
            grey.release()

            // img is reused as the output, so the decoded pixels are overwritten with the shifted
            // ones, and it has the size that correctedImage was made from.
            org.opencv.android.Utils.matToBitmap(correctedImage, img)

            correctedImage.release()

            return img
        }

    }

    /**
     * With immediate set to true, the image appears without a fade. The result is cast to a
     * non-null Bitmap, so a null result fails at the cast.
     */
    internal class BitmapApplier(private val view: ImpressionView, private val immediate: Boolean): DoneCallback<Bitmap> {
        override fun onDone(result: Bitmap?) {
            val img = result as Bitmap
            view.imageView.setImageBitmap(img)
            view.bitmap = img
            view.animateVisibility(false, !immediate)
            view.listener?.onLoaded(view)
        }
    }

    interface ImpressionLoadListener {
        fun onLoaded(impression: ImpressionView)
    }

    private val progressBar = ProgressBar(context)
    val imageView = ZoomImageView(context)
    private var hidden = false
    var impression: NamedColor? = null
    private var listener: ImpressionLoadListener? = null

    var initialWait: Long = 200

    var bitmap: Bitmap? = null

    fun setListener(listener: ImpressionLoadListener?) {
        this.listener = listener
    }

    /**
     * Zooming uses MATRIX scaling, which is driven by the image matrix, while the unzoomed state
     * crops the image to fill the frame.
     */
    fun setZoomEnabled(enabled: Boolean) {
        imageView.zoomEnabled = enabled

        if (enabled)
            imageView.scaleType = ImageView.ScaleType.MATRIX
        else
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    /**
     * Passing hide as true swaps the image for the spinner. Without animation, the image jumps to
     * its alpha and the spinner is reset to transparent; when hiding, the spinner then fades in
     * over 400 ms after a 600 ms delay. With animation, both fade over 400 ms, and the spinner
     * waits 800 ms when it is the one appearing.
     */
    fun animateVisibility(hide: Boolean, animate: Boolean) {
        hidden = hide



        if (!animate) {
            imageView.alpha = if (hidden) 0f else 1f
            progressBar.alpha = 0f
            if (hidden) {
                val animator = ObjectAnimator.ofFloat(progressBar, View.ALPHA, 1f)
                animator.duration = 400
                animator.startDelay = 600
                animator.interpolator = DecelerateInterpolator()
                animator.start()
            }
        } else {
            val imageAnimator = ObjectAnimator.ofFloat(imageView, View.ALPHA, if (hidden) 0f else 1f)
            imageAnimator.duration = 400
            imageAnimator.interpolator = DecelerateInterpolator()
            imageAnimator.start()

            val progressAnimator = ObjectAnimator.ofFloat(progressBar, View.ALPHA, if (!hidden) 0f else 1f)
            progressAnimator.duration = 400
            if (hidden)
                progressAnimator.startDelay = 800
            progressAnimator.interpolator = DecelerateInterpolator()
            progressAnimator.start()
        }
    }

    /**
     * The spinner is added first, so the full-size image view added after it draws on top. Clicks
     * on the image are re-dispatched as clicks on this view, so a listener set on the
     * ImpressionView fires.
     */
    init {
        progressBar.isIndeterminate = true
        addView(progressBar, LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        imageView.zoomEnabled = false
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        addView(imageView, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))

        imageView.setOnClickListener {
            callOnClick()
        }
    }
}
