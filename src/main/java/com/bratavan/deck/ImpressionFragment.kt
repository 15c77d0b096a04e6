/*
 * Shows a full-screen, zoomable gallery of impressions that grows out of a source image on entry
 * and shrinks back into it on exit. The caller sets color, activeIndex, sourceImage and listener
 * before the view is created, and onCreateView copies them into the gallery. The gallery stays
 * invisible over a transparent background until onGalleryReady starts the forward transition from
 * sourceImage to the centered impression's image. On exit, onCreateAnimator starts the reverse
 * transition and returns a placeholder animator of the same length. Page changes go to listener,
 * and the share button requests storage permission before the centered bitmap is saved and shared.
 */
package com.bratavan.deck

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageButton
import com.bratavan.colorimetry.LabColor
import com.bratavan.ui.BackAwareActivity
import com.bratavan.ui.FragmentHost
import com.bratavan.ui.createTransition

class ImpressionFragment: Fragment(), ImpressionGallery.ImpressionGalleryListener {

    override fun onImpressionSelected(impression: ImpressionView) {

    }

    interface PageListener {
        fun onPageSelected(index: Int)
    }

    private val tag = "ImpressionFragment"
    private lateinit var toolbar: View
    private lateinit var gallery: ImpressionGallery
    private lateinit var background: View
    private lateinit var closeButton: ImageButton
    private lateinit var shareButton: ImageButton

    /**
     * Filled in by the creating fragment before the view exists: color and activeIndex are read
     * only in onCreateView, sourceImage is the far end of both transitions, and listener receives
     * every page change from the gallery.
     */
    internal var listener: PageListener? = null
    internal var activeIndex: Int? = null
    internal var color: LabColor? = null
    internal var sourceImage: ZoomImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_impression, container, false)
        toolbar = root.findViewById(R.id.fragment_impression_toolbar)
        closeButton = root.findViewById(R.id.fragment_impression_close)
        shareButton = root.findViewById(R.id.fragment_impression_share)
        gallery = root.findViewById(R.id.fragment_impression_gallery)
        background = root.findViewById(R.id.fragment_impression_background)

        gallery.zoomEnabled = true
        // Hidden until createTransition makes the gallery visible at the start of the entry
        // animation, and the background fades in with it, so the full-screen view does not appear
        // before the image moves into place.
        gallery.visibility = View.INVISIBLE
        background.alpha = 0f

        color?.let {
            gallery.setColor(it)
        }

        gallery.listener = this

        closeButton.setOnClickListener {
            activity?.onBackPressed()
        }

        shareButton.setOnClickListener {
            shareImpression()
        }

        // A null activeIndex leaves the gallery on its own default page.
        activeIndex?.let {
            gallery.activeIndex = it
        }

        return root
    }

    /**
     * Builds the shared-image animation between sourceImage and the image view of the gallery's
     * centered impression, with reverse swapping the two ends. It returns null when either end is
     * missing, for example when sourceImage was never set or no view is centered yet, and in that
     * case the gallery's visibility is left unchanged.
     */
    private fun createTransition(reverse: Boolean): Animator? {
        val source = sourceImage
        val dest = gallery.getCenterImpressionView()?.imageView
        return if (source != null && dest != null) {
            gallery.visibility = View.VISIBLE

            // The easing curve also drives the background fade. Each frame sets background.alpha
            // from the raw fraction v before the eased value is returned, so v = 0.25 gives alpha
            // 0.25 going forwards and 0.75 in reverse.
            val interpolator = object : PathInterpolator(0.455f, 0.03f, 0.515f, 0.955f) {
                override fun getInterpolation(v: Float): Float {
                    background.alpha = if (reverse) 1f - v else v
                    return super.getInterpolation(v)
                }
            }

            val animator = if (reverse)
                createTransition(dest, source, interpolator)
            else
                createTransition(source, dest, interpolator)

            // Sets the starting alpha at once, because the interpolator only updates it once
            // frames begin, and the first frame would otherwise start from a stale value.
            background.alpha = if (reverse) 1f else 0f
            animator.duration = 300
            animator
        } else
            null
    }

    /**
     * On entry a target-less alpha animator with its default duration is returned, because the
     * real entry transition starts from onGalleryReady. On exit the reverse transition is started
     * directly and the placeholder takes its duration (300 ms, or 0 without a transition), so the
     * fragment stays on screen until the image has shrunk back.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator {
        val def = ObjectAnimator.ofFloat(null, View.ALPHA, 1f)
        return if (enter) {
            def
        } else {
            val transition = createTransition(true)
            transition?.start()
            def.duration = transition?.duration ?: 0
            def
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as? FragmentHost)?.clearFragment()
    }

    override fun onActiveIndexChanged(index: Int) {
        listener?.onPageSelected(index)
    }

    override fun onGalleryReady() {
        val transition = createTransition(false)
        transition?.start()
    }

    /**
     * Sharing runs only once the promise returned for the permission request resolves; if the
     * activity is not a BackAwareActivity, nothing happens.
     */
    private fun shareImpression() {
        val ret = (activity as? BackAwareActivity)?.requestPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "Android_Permission_Share")
        ret?.done(ShareCallback(this))
    }

    /**
     * Writes the centered impression's bitmap into the media store and passes the returned string,
     * parsed as a URI, to a share chooser. Each step stops without error when the centered view,
     * its bitmap or the inserted path is null.
     */
    private class ShareCallback(private val fragment: ImpressionFragment): org.jdeferred.DoneCallback<Unit> {
        override fun onDone(result: Unit?) {
            fragment.gallery.getCenterImpressionView()?.let {
                val bmp = it.bitmap
                bmp?.let {
                    val path = MediaStore.Images.Media.insertImage(fragment.context!!.contentResolver, it, null, null)
                    path?.let {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "image/*"
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it))
                        fragment.startActivity(Intent.createChooser(intent, "Share"))
                    }
                }
            }
        }
    }
}
