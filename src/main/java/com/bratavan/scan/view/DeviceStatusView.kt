/*
 * Shows the scanner's connection status as layered views in one frame. Each state fades the layers
 * in or out, and SCANNING also spins the radius and line. Once setDeviceScanner is called, this
 * view listens to the scanner, and scan or device updates map Bluetooth availability, the current
 * device's state and the preferred-device flag to a ViewState. tintColor colors every layer. A set
 * background color replaces the tint on the NixView only while scanning.
 */
package com.bratavan.scan.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.bratavan.scan.ResourceIds
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanDevice
import com.bratavan.ui.UIConfiguration

class DeviceStatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle),
        DeviceScanner.ScanListener {

    /**
     * setState ignores a value equal to the current one. A view whose first computed state is
     * UNKNOWN therefore never gets its layer alphas set and keeps the children's default opacity.
     */
    private var state = ViewState.UNKNOWN
    private val outerCircleDrawable: ShapeDrawable
    private val outerCircle: View
    private val scanRadius: View
    private val scanLine: View
    private val icon: ImageView
    private val nixView: NixView
    /**
     * Holds only the repeating rotation set; the one-shot fade sets are not kept.
     */
    private var animator: Animator? = null

    /**
     * The color is also kept so NixView can take it in the scanning state. setState returns early
     * when the state is unchanged, so a NixView already scanning takes the color here.
     */
    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        // Stored for setState, which uses it as the NixView tint when entering SCANNING.
        backgroundColor = color
        if (state == ViewState.SCANNING) nixView.tintColor = color
        setState(state, false)
    }

    enum class ViewState {
        UNKNOWN,
        NO_BLUETOOTH,
        LOCKED,
        SCANNING,
        CONNECTING,
        CONNECTED
    }

    /**
     * The initializer does not run the setter; the layers first receive this color through the
     * self-assignment at the end of init.
     */
    var tintColor: Int = Color.parseColor(UIConfiguration.instance.tintColor)
        set(value) {
            field = value

            val paint = outerCircleDrawable.paint
            paint.color = value
            scanRadius.backgroundTintList = ColorStateList.valueOf(value)
            scanLine.backgroundTintList = ColorStateList.valueOf(value)
            icon.imageTintList = ColorStateList.valueOf(value)
            nixView.tintColor = value
        }

    /**
     * Null until setBackgroundColor is called, in which case the NixView keeps tintColor while
     * scanning.
     */
    private var backgroundColor: Int? = null
    private fun setState(value: ViewState, animate: Boolean) {
        if (state == value) return
        state = value

        // Alpha table per state: e.g. CONNECTING shows the NixView and the outer circle, while
        // CONNECTED hides everything but the icon.
        val nixViewAlpha: Float = if (value == ViewState.CONNECTING ||
                value == ViewState.SCANNING) 1.0f else 0.0f
        val scanRadiusAlpha = if (value == ViewState.SCANNING) 1.0f else 0.0f
        val outerCircleAlpha = if (value == ViewState.CONNECTED) 0.0f else 1.0f
        val iconAlpha = if (value == ViewState.NO_BLUETOOTH ||
                value == ViewState.LOCKED ||
                value == ViewState.CONNECTED) 1.0f else 0.0f

        if (animate) {
            val animations = arrayListOf<Animator>(
                ObjectAnimator.ofFloat(nixView, View.ALPHA, nixViewAlpha),
                ObjectAnimator.ofFloat(scanRadius, View.ALPHA, scanRadiusAlpha),
                ObjectAnimator.ofFloat(scanLine, View.ALPHA, scanRadiusAlpha),
                ObjectAnimator.ofFloat(outerCircle, View.ALPHA, outerCircleAlpha),
                ObjectAnimator.ofFloat(icon, View.ALPHA, iconAlpha)
            )
            // All fades last 500 ms and run together toward the target alphas.
            for (anim in animations) anim.duration = 500
            val set = AnimatorSet()
            set.playTogether(animations)
            set.start()
        } else {
            nixView.alpha = nixViewAlpha
            scanRadius.alpha = scanRadiusAlpha
            scanLine.alpha = scanRadiusAlpha
            outerCircle.alpha = outerCircleAlpha
            icon.alpha = iconAlpha
        }

        // A background color, once set, wins over the tint only in SCANNING.
        val nixViewTint = if (value == ViewState.SCANNING && backgroundColor != null)
                backgroundColor!! else tintColor
        nixView.tintColor = nixViewTint
        nixView.appearance = if (value == ViewState.CONNECTING)
            NixView.Appearance.SPINNING else NixView.Appearance.BORDERED

        // UNKNOWN, SCANNING and CONNECTING keep the previous image, which their icon alpha of 0
        // hides. CONNECTED clears the image, so the icon layer is empty even at alpha 1.
        if (value == ViewState.NO_BLUETOOTH)
            icon.setImageResource(ResourceIds.DrawableIds.device_status_view_no_bluetooth) else
            if (value == ViewState.LOCKED)
                icon.setImageResource(ResourceIds.DrawableIds.device_status_view_locked) else
                if (value == ViewState.CONNECTED)
                    icon.setImageBitmap(null)

        // end() stops any running rotation before a new one may start, so leaving SCANNING halts
        // the spin.
        animator?.end()
        animator = null
        if (value == ViewState.SCANNING) {
            val animations = arrayListOf<Animator>(
                ObjectAnimator.ofFloat(scanRadius, View.ROTATION, 0.0f, 360.0f),
                ObjectAnimator.ofFloat(scanLine, View.ROTATION, 0.0f, 360.0f)
            )
            for (anim in animations) {
                // One linear turn every 4 s, repeated 100000 times, which comes to about 111 hours
                // of spinning.
                anim.duration = 4000
                anim.interpolator = LinearInterpolator()
                (anim as? ObjectAnimator)?.repeatCount = 100000
            }
            val set = AnimatorSet()
            set.playTogether(animations)
            set.start()
            animator = set
        }
    }

    private var scanner: DeviceScanner? = null

    fun setDeviceScanner(scanner: DeviceScanner?) {
        // Detaching from the previous scanner stops its callbacks from driving this view.
        if (this.scanner != null)
            this.scanner?.removeListener(this)
        this.scanner = scanner
        scanner?.addListener(this)
        // No animation here, so a newly attached scanner's state shows at once.
        refreshState(false)
    }

    private fun refreshState(animate: Boolean) {
        // Without a scanner the current state is left as it is.
        val scanner = scanner ?: return
        val device = scanner.currentDevice

        // Bluetooth being off overrides any device state.
        if (!scanner.isBluetoothEnabled()) {
            setState(ViewState.NO_BLUETOOTH, animate)
            return
        }

        if (device != null) {
            when (device.state) {
                DeviceState.Ready -> setState(ViewState.CONNECTED, animate)
                DeviceState.Connecting -> setState(ViewState.CONNECTING,
                        animate)
                DeviceState.Locked -> setState(ViewState.LOCKED,
                        animate)
                else -> setState(ViewState.SCANNING, animate)
            }
            return
        }

        // With no current device, a preferred device means a scan is in progress.
        if (scanner.hasPreferredDevice())
            setState(ViewState.SCANNING, animate) else
                setState(ViewState.UNKNOWN, animate)
    }

    init {
        val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f,
                context.resources.displayMetrics)

        outerCircleDrawable = ShapeDrawable(OvalShape())
        outerCircleDrawable.paint.style = Paint.Style.STROKE
        outerCircleDrawable.paint.color = tintColor
        outerCircleDrawable.paint.strokeWidth = strokeWidth
        // The oval's stroke is centered on its edge, so insetting by half the stroke keeps it
        // inside the view. E.g. a 3 px stroke gives an inset of 1 after truncation.
        val inset = (strokeWidth * 0.5f).toInt()
        outerCircle = View(context)
        outerCircle.background = InsetDrawable(outerCircleDrawable, inset, inset, inset, inset)

        // Add order sets the z-order: outer circle at the bottom, then the scan radius, the icon
        // and the NixView, with the scan line on top.
        addView(outerCircle, LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT))

        scanRadius = View(context)
        scanRadius.background =
                context.getDrawable(ResourceIds.DrawableIds.device_status_view_scan_radius)

        val radiusMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f,
                context.resources.displayMetrics).toInt()
        val radiusLp = LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT)
        radiusLp.setMargins(radiusMargin, radiusMargin, radiusMargin, radiusMargin)
        addView(scanRadius, radiusLp)

        icon = ImageView(context)
        addView(icon, LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ))

        // Fixed at 65 by 53 dp and centered, unlike the full-size ring layers.
        nixView = NixView(context)
        addView(nixView, LayoutParams(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0f,
                        context.resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53.0f,
                        context.resources.displayMetrics).toInt(),
                Gravity.CENTER
        ))

        scanLine = View(context)
        scanLine.background =
                context.getDrawable(ResourceIds.DrawableIds.device_status_scan_line)

        addView(scanLine, LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT))

        // The self-assignment runs the setter, pushing the initial tint into the layers that now
        // exist.
        tintColor = tintColor
    }

    override fun onDeviceConnected(device: ScanDevice) {}

    override fun onDeviceInserted(device: ScanDevice, index: Int) {}

    override fun onDevicesRemoved(indexes: List<Int>) {}

    /**
     * Only scan and device updates refresh the state, each with animation; the other callbacks do
     * nothing.
     */
    override fun onScanUpdated() {
        refreshState(true)
    }

    override fun onDeviceDisconnected(device: ScanDevice) {}

    override fun onDeviceUpdated(device: ScanDevice) {
        refreshState(true)
    }

    override fun onDeviceSelected(device: ScanDevice) {}
}
