/*
 * Runs the scan screen: while started, it binds to the DeviceScanner service and listens for
 * device events, which refresh the device bar, the empty-state message and whether the scan button
 * is enabled. Tapping scan runs the current device's scan alongside a last-known-location lookup.
 * When both settle, the observation is matched by delta E against the active collections and shown
 * in a horizontal snapping list, and a sound plays. lastScanResult is the state most update
 * methods read, so it is assigned before the views refresh. Accepting the centred match posts a
 * scan statistic once Firebase auth resolves. Each scan derives a timed child task from
 * statsSource, and onStop invokes statsSubscription and replaces both with a fresh pair.
 */
package com.bratavan.scan

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.Request
import com.bratavan.firebase.ApiRequest
import com.bratavan.firebase.AppContext
import com.bratavan.firebase.DeferredTask
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.firebase.TranslationStore
import com.bratavan.colorimetry.Observation
import com.bratavan.colorimetry.ObservationSource
import com.bratavan.deck.CollectionSelectionFragment
import com.bratavan.deck.DeckConfiguration
import com.bratavan.deck.MatchDetailFragment
import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.DeckColor
import com.bratavan.deck.data.ColorCollection
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanDevice
import com.bratavan.scan.device.demo.DemoDevice
import com.bratavan.scan.view.BatteryView
import com.bratavan.scan.view.DeviceLabel
import com.bratavan.scan.view.DeviceStatusView
import com.bratavan.scan.view.ScanButton
import com.bratavan.ui.BackAwareActivity
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.UIConfiguration
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import org.jdeferred.AlwaysCallback
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred.android.AndroidDeferredObject
import org.jdeferred.impl.DeferredObject
import org.jdeferred.multiple.MultipleResults
import org.jdeferred.multiple.OneReject

/**
 * Implements ScanListener so the bound scanner can push device events; the listener is added in
 * serviceConnection.onServiceConnected and removed on disconnect or in onStop.
 */
class ScanFragment : Fragment(), DeviceScanner.ScanListener {

    /**
     * Inflates the layout, caches its views in the lateinit fields, wires the list and buttons,
     * then restores the display from lastScanResult, which outlives the view because it is a
     * fragment field.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_scan, container, false)


        val deviceIcon  = view.findViewById<ImageView>(R.id.fragment_scan_device_icon)
        val findDeviceBtn = view.findViewById<Button>(R.id.fragment_scan_nodevice_find_device)

        val noDeviceView = view.findViewById<View>(R.id.fragment_scan_nodevice)
        val deviceStatusView = view.findViewById<DeviceStatusView>(R.id.fragment_scan_device_status)

        val emptyMatchesLabel = view.findViewById<TextView>(R.id.fragment_scan_empty_match_label)
        val emptyMatchesView = view.findViewById<View>(R.id.fragment_scan_empty_match)

        val nixHand = view.findViewById<View>(R.id.fragment_scan_nix_hand)
        val batteryView = view.findViewById<BatteryView>(R.id.fragment_scan_battery_view)
        val deviceTag = view.findViewById<DeviceLabel>(R.id.fragment_scan_device_label)
        val deviceBar = view.findViewById<View>(R.id.fragment_scan_device_bar)

        val buttonBackground = view.findViewById<View>(R.id.fragment_scan_buttons_background)

        // Every update method reads these lateinit fields, so none of them may run before this
        // assignment.
        this.deviceIcon = deviceIcon
        this.emptyMatchLabel = emptyMatchesLabel
        this.emptyMatchView = emptyMatchesView
        this.findDeviceButton = findDeviceBtn
        this.noDeviceView = noDeviceView
        this.deviceStatusView = deviceStatusView
        this.nixHandView = nixHand
        this.batteryView = batteryView
        this.deviceLabel = deviceTag
        this.deviceBar = deviceBar
        this.buttonsBackground = buttonBackground



        matchesView = view.findViewById(R.id.fragment_scan_matches)

        // matchAdapter is created with the fragment, so its matches survive a view recreation and
        // only the RecyclerView is rebuilt.
        matchesView.adapter = matchAdapter
        matchesView.isNestedScrollingEnabled = false

        // A horizontal list with PagerSnapHelper settles one match at a time in the centre, which
        // is where getSelectedMatch looks for the chosen match.
        matchesView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val pagerSnapHelper = PagerSnapHelper()
        pagerSnapHelper.attachToRecyclerView(matchesView)

        // A transparent divider whose intrinsic width is 2dp in pixels, for example 6px at density
        // 3; DividerItemDecoration uses that width as the gap between horizontal items.
        val dividerDrawable = object : ColorDrawable(Color.TRANSPARENT) {
            override fun getIntrinsicWidth(): Int {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
            }
        }
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
        dividerItemDecoration.setDrawable(dividerDrawable)

        matchesView.addItemDecoration(dividerItemDecoration)

        scanButton = view.findViewById(R.id.fragment_scan_button_scan)
        scanButton.setOnClickListener { startScan(this) }

        findDeviceBtn.setOnClickListener { showDevices() }

        acceptButton = view.findViewById(R.id.fragment_scan_button_accept)
        scannedColorView = view.findViewById(R.id.fragment_scan_scanned_color)
        // Accept takes the match under the list's centre, records it as accepted=true, then hands
        // it to onMatchSelected; nothing happens if no child sits at the centre.
        acceptButton.setOnClickListener {
            var match = getSelectedMatch()
            if (match != null) {
                acceptMatch(match, true)
                onMatchSelected?.invoke(match)
            }
        }
        // The spring drives only the accept button's scale; setAcceptVisible sets its start and
        // end values and this listener copies each step to scaleX and scaleY.
        acceptButtonSpring.addListener(object : com.facebook.rebound.SimpleSpringListener() {
            override fun onSpringUpdate(spring: com.facebook.rebound.Spring) {
                val value = spring.currentValue.toFloat()
                acceptButton.scaleX = value
                acceptButton.scaleY = value
            }

            override fun onSpringAtRest(spring: com.facebook.rebound.Spring) {}
        })

        // Both views start hidden; updateEmptyMatchView decides which one to show once the scanner
        // or a scan result is known.
        nixHand.visibility = View.GONE
        deviceStatusView.visibility = View.GONE

        matchesView.setBackgroundColor(getTintColor())
        deviceStatusView.setBackgroundColor(getTintColor())

        // This matches the button's inflated visible state, so the non-animated hide in
        // matchObservation(null, false) is not skipped by setAcceptVisible's unchanged-value early
        // return.
        acceptVisible = true

        deviceBar.setOnClickListener {
            val d = deviceScanner?.currentDevice
            if (d != null) {
                NavigationFragment.find(this)?.pushFragment(DeviceFragment.newInstance(d))
            }
        }

        // With no earlier result, the null match clears the list and hides accept without
        // animation; otherwise the adapter still holds its matches, so only the colours and button
        // tint are reapplied.
        if (lastScanResult == null) {
            matchObservation(null, false)
        } else {
            updateDeviceColors(lastScanResult)
            updateButtonsBackground()
        }

        return view
    }

    /**
     * Keeps the hue of the configured tint but forces saturation 0.02 and value 0.91, giving a
     * near-white tinted grey; pure red, for example, becomes about RGB 232,227,227.
     */
    private fun getTintColor(): Int {
        val tint = Color.parseColor(UIConfiguration.instance.tintColor)
        val hsv = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(tint, hsv)

        hsv[1] = 0.02f // s
        hsv[2] = 0.91f // v

        return Color.HSVToColor(hsv)
    }

    /**
     * Both sounds share one audio session and notification-event attributes; if the audio service
     * is missing they stay null and every later ?.start() call is skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am != null) {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

            val sessionID = am.generateAudioSessionId()
            matchSound = MediaPlayer.create(context, R.raw.tink, audioAttributes, sessionID)
            noMatchSound = MediaPlayer.create(context, R.raw.tink2, audioAttributes, sessionID)
        }

        // The fragment is attached by onCreate, so the context is present here.
        locationClient = LocationServices.getFusedLocationProviderClient(context!!)

        val activeCollections = loadActiveCollections()
        this.activeCollections = ArrayList(activeCollections)

        setHasOptionsMenu(true)
    }

    /**
     * Binding with BIND_AUTO_CREATE starts the scanner service if needed; it pairs with the unbind
     * in onStop.
     */
    override fun onStart() {
        super.onStart()

        val intent = Intent(activity, DeviceScanner::class.java)
        activity!!.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        updateNoDeviceView()
    }

    override fun onStop() {
        activity!!.unbindService(serviceConnection)
        // Unbinding does not call onServiceDisconnected, so the scanner listeners are removed
        // here.
        serviceConnection.onServiceDisconnected(null)
        super.onStop()
        // Invokes the current statistics subscription, then replaces it and statsSource with a
        // fresh pair, so scans after the next start derive from a new parent task.
        statsSubscription.invoke()

        val task = DeferredTask.childOf(DeferredTask.create())
        statsSubscription = task.first
        statsSource = task.second
    }

    /**
     * Releases both players; they are created in onCreate, so they are not rebuilt until the
     * fragment is created again.
     */
    override fun onDestroy() {
        super.onDestroy()
        matchSound?.release()
        matchSound = null
        noMatchSound?.release()
        noMatchSound = null
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.fragment_scan_actions, menu)
    }

    /**
     * The parent gets the first chance to handle the item; the devices action pushes
     * DevicesFragment and reports it handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (super.onOptionsItemSelected(item)) {
            return true
        }
        when (item?.itemId) {
            R.id.fragment_scan_action_devices -> {
                showDevices()
                return true
            }
            R.id.fragment_scan_action_active_collections -> {
                val fragment = CollectionSelectionFragment()
                // The selection fragment gets its own copy, so activeCollections changes only when
                // onSelectionChanged runs.
                fragment.selected = HashSet(activeCollections)
                fragment.title = TranslationStore.translate("Scan_ActiveCollections_Title")
                // On each change, the new selection's codes are saved under prefsKey and the last
                // observation is matched again without animation, so the list follows the
                // collections without a new scan; with no last observation it just clears.
                fragment.onSelectionChanged = Runnable {
                    activeCollections = ArrayList(fragment.selected)
                    ScanPreferences.getScanPreferences().edit()
                            .putStringSet(prefsKey, HashSet(activeCollections.map { it.code })).apply()
                    matchObservation(lastScanResult, false)
                }


                NavigationFragment.find(this)?.pushFragment(fragment)
            }
        }
        return false
    }

    private fun showDevices() {
        val nav = NavigationFragment.find(this)
        if (nav != null) {
            nav.pushFragment(DevicesFragment())
        }
    }

    /**
     * Picks icon and label colours from the scanned L* lightness: below 70 gives white, for
     * example L 45, and 70 or above gives black, for example L 85; with no observation everything
     * is black on the tint colour.
     */
    private fun updateDeviceColors(observation: Observation?) {
        if (observation == null) {
            deviceIcon.setColorFilter(Color.BLACK)
            batteryView.color = Color.BLACK
            scannedColorView.setBackgroundColor(getTintColor())
            deviceLabel.color = Color.BLACK
            return
        }

        val color = if (observation.lab.lightness < 70) Color.WHITE else Color.BLACK
        deviceIcon.setColorFilter(color)
        scannedColorView.setBackgroundColor(observation.lab.toRgb().toColorInt())
        batteryView.color = color
        deviceLabel.color = color
    }

    /**
     * Stores the observation before any view update, because updateEmptyMatchView and
     * updateNoDeviceView read lastScanResult; a null observation resolves immediately with an
     * empty list so callers can still chain done.
     */
    private fun matchObservation(observation: Observation?, animate: Boolean): Promise<List<ColorMatch>, Void, Void> {
        updateDeviceColors(observation)

        lastScanResult = observation

        if (observation == null) {
            matchAdapter.setMatches(emptyList())
            updateButtonsBackground()
            updateEmptyMatchView()
            setAcceptVisible(false, animate)
            if (animate) {
                animateEmptyLabel()
            }

            return DeferredObject<List<ColorMatch>, Void, Void>().resolve(emptyList<ColorMatch>())
        }

        // Searches the active collections' ids for deck colours within delta E 10.0 of the
        // observation.
        return AndroidDeferredObject(DeckColor.searchByDeltaE(observation, 10.0, activeCollections.map { it.collectionId }))
                .done(DoneCallback<List<ColorMatch>> { matches ->
                    if (context != null) {
                        matchAdapter.setMatches(matches)
                        matchesView.scrollToPosition(0)
                        updateButtonsBackground()
                        updateEmptyMatchView()
                        if (matches.isEmpty() && animate) {
                            animateEmptyLabel()
                        }
                        // The accept button always animates here, whatever the animate argument,
                        // and shows only when at least one match was found.
                        setAcceptVisible(!matches.isEmpty(), true)
                    }
                })
    }

    /**
     * The label starts transparent and 5dp lower, then slides up and fades in over 400ms with both
     * animators running together.
     */
    private fun animateEmptyLabel() {
        val context = context
        if (context == null) {
            return
        }

        emptyMatchLabel.alpha = 0f
        emptyMatchLabel.translationY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.resources.displayMetrics)
        val transY = ObjectAnimator.ofFloat(emptyMatchLabel, View.TRANSLATION_Y, 0f)
        transY.duration = 400
        val fade = ObjectAnimator.ofFloat(emptyMatchLabel, View.ALPHA, 1f)
        fade.duration = 400
        transY.start()
        fade.start()
    }

    /**
     * Returns early when the state is unchanged. Showing grows the scale from 0.6 to 1.0 and
     * hiding shrinks it from the current scale to 0.6, while alpha fades over 200ms. The
     * non-animated path stops the spring and sets everything directly.
     */
    private fun setAcceptVisible(visible: Boolean, animate: Boolean) {
        if (visible == acceptVisible) {
            return
        }

        acceptVisible = visible
        if (animate) {
            // Hiding starts from the current scale, so a show that is still springing does not
            // jump back before it shrinks.
            acceptButtonSpring.setCurrentValue(if (visible) 0.6 else acceptButton.scaleX.toDouble())
            acceptButtonSpring.setEndValue(if (visible) 1.0 else 0.6)
            if (visible) {
                acceptButton.visibility = View.VISIBLE
            }
            val anim = ObjectAnimator.ofFloat(acceptButton, View.ALPHA, if (visible) 1f else 0f)
            anim.duration = 200
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // GONE is applied only after the fade ends, so the button stays laid out while
                    // it fades.
                    if (!visible) {
                        acceptButton.visibility = View.GONE
                    }
                }

            })
            anim.start()
        } else {
            acceptButtonSpring.setAtRest()
            acceptButton.visibility = if (visible) View.VISIBLE else View.GONE
            acceptButton.alpha = if (visible) 1f else 0f
            acceptButton.scaleX = 1f
            acceptButton.scaleY = 1f
        }
    }

    /**
     * Scan state changes can change whether the no-device prompt applies.
     */
    override fun onScanUpdated() {
        updateNoDeviceView()
    }

    override fun onDeviceUpdated(device: ScanDevice) {
        updateEmptyMatchView()
        updateDeviceInfo()
    }

    override fun onDeviceInserted(device: ScanDevice, index: Int) {

    }

    override fun onDevicesRemoved(indexes: List<Int>) {

    }

    /**
     * Refreshes the device bar from the scanner's current device: source icon, battery level if
     * the device reports one, the demo label, and whether scanning is allowed.
     */
    private fun updateDeviceInfo() {
        val device = deviceScanner?.currentDevice
        val iconResource = device?.sourceType?.iconRes
        if (iconResource != null) {
            deviceIcon.setImageResource(iconResource)
        } else {
            deviceIcon.setImageDrawable(null)
        }

        val batteryLevel = deviceScanner?.currentDevice?.batteryLevel()
        if (batteryLevel != null) {

            batteryView.visibility = View.VISIBLE
            batteryView.charged = batteryLevel
        } else {
            batteryView.visibility = View.GONE
        }

        // The label appears only for a Demo-source device while DemoDevice.isDemoActive() is
        // false; every other source hides it.
        val showLabel = if (device?.sourceType == ObservationSource.Demo) {
            !DemoDevice.isDemoActive()
        } else {
            false
        }

        deviceLabel.visibility = if (showLabel) { View.VISIBLE } else { View.GONE }
        if (showLabel) {
            deviceLabel.text = (device?.sourceType?.label ?: "").lowercase()
        }

        // Scanning is enabled only in the Ready state, and a null device counts as not ready.
        scanButton.isEnabled = device?.state == DeviceState.Ready
    }

    private fun updateButtonState() {
        // Enables scanning whenever a device exists; in onDeviceDisconnected and onDeviceSelected,
        // updateDeviceInfo runs right after and replaces this with the Ready check.
        scanButton.isEnabled = deviceScanner?.currentDevice != null
    }

    override fun onDeviceConnected(device: ScanDevice) {
        updateNoDeviceView()
    }

    override fun onDeviceDisconnected(device: ScanDevice) {
        updateButtonState()
        updateDeviceInfo()
    }

    override fun onDeviceSelected(device: ScanDevice) {
        updateButtonState()
        updateDeviceInfo()
    }

    /**
     * The prompt shows only when the scanner is bound, has no preferred device and no scan result
     * exists; before the service connects it stays hidden.
     */
    private fun updateNoDeviceView() {
        val showNoDevice = deviceScanner != null &&
                !deviceScanner!!.hasPreferredDevice() &&
                lastScanResult == null
        noDeviceView.visibility = if (!showNoDevice) { View.GONE } else { View.VISIBLE }

        findDeviceButton.isEnabled = showNoDevice
    }

    // Tints the button area with the inverse of the best match color
    private fun updateButtonsBackground() {
        // With no matches the colour is white, so the inverse is black. Example: a match of RGB
        // 200,100,50 gives 55,155,205 at alpha 13 of 255, about 5 percent.
        val color = matchAdapter.matches.firstOrNull()?.preferredColor?.toRgb()?.toColorInt() ?: Color.WHITE
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        buttonsBackground.setBackgroundColor(Color.argb(13, 255 - red, 255 - green, 255 - blue))
    }

    /**
     * When the list is empty, picks one message by priority: a past result with no match, missing
     * location permission, Bluetooth off, then the device's state, and finally a discover prompt
     * when there is no device.
     */
    private fun updateEmptyMatchView() {
        val hasMatches = matchAdapter.itemCount > 0
        emptyMatchView.visibility = if (!hasMatches) { View.VISIBLE } else { View.GONE }
        if (hasMatches) { return }

        val device = deviceScanner?.currentDevice

        nixHandView.visibility = View.GONE
        deviceStatusView.visibility = View.VISIBLE

        // A stored observation with an empty adapter means nothing fell within the delta E
        // threshold of the active collections.
        if (lastScanResult != null) {
            nixHandView.visibility = View.VISIBLE
            deviceStatusView.visibility = View.GONE
            emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_NoMatchingColor")
        } else if ((device?.sourceType?.isNixDevice ?: true) && deviceScanner?.hasLocationPermission() == false) {
            emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_NoBluetoothPermission")
        } else if ((device?.sourceType?.isNixDevice ?: true) && deviceScanner?.isBluetoothEnabled() == false) {
            emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_NoBluetooth")
        } else if (device != null) {
            when (device.state) {
                DeviceState.Ready -> {
                    // lastError is set by ScanFailHandler before it rematches, so a Ready device
                    // can explain why the last scan failed.
                    if (lastError == DeviceError.AmbientLight) {
                        emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_AmbientLight")
                    } else {
                        emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_Ready")
                    }
                    nixHandView.visibility = View.VISIBLE
                    deviceStatusView.visibility = View.GONE

                    // The scan button starts blinking only in this Ready branch.
                    scanButton.setBlinking(true)
                }
                DeviceState.Connecting -> {
                    emptyMatchLabel.text = device.state.label
                }
                DeviceState.Locked -> {
                    emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_Locked")
                }
                else -> emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_DeviceDiscover")
            }
        } else {
            emptyMatchLabel.text = TranslationStore.translate("Scan_Scan_DeviceDiscover")
        }

    }

    private fun showMatchDetail(fragment: ScanFragment, match: ColorMatch) {
        val detail = MatchDetailFragment.newInstance(match)
        NavigationFragment.find(fragment)?.pushFragment(detail)
    }

    /**
     * Ignores taps with no bound scanner, no current device or a scan already running;
     * scanInProgress stays set until ScanAlwaysCallback clears it.
     */
    private fun startScan(fragment: ScanFragment) {
        val scanner = fragment.deviceScanner ?: return
        val scanDevice = scanner.currentDevice ?: return

        if (fragment.scanInProgress) {
            return
        }

        fragment.scanInProgress = true
        fragment.scanButton.setInProgress(true)

        // Creates a child of statsSource with a 7000 timeout; the deferred half goes to the device
        // scan and the callback half runs once the scan settles.
        val resolveAlways = DeferredTask.childWithTimeout(fragment.statsSource, 7000)
        val resolveAlwaysCallback = resolveAlways.first
        val resolveAlwaysDeferred = resolveAlways.second

        // LocationCallback resolves null even on failure, so this promise never rejects and any
        // rejection of the combined promise comes from the scan at index 0.
        val deferred = DeferredObject<Location?, Void, Void>()
        var locationPromise: Promise<Location?, Void, Void> = deferred
        val client = fragment.locationClient
        // Location resolves to null when there is no client or coarse location permission is not
        // granted; otherwise it waits for the fused client's last location.
        if (client == null) {
            locationPromise = deferred.resolve(null).promise()
        } else {
            val context = fragment.context!!
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPromise = deferred.resolve(null).promise()
            } else {
                client.lastLocation.addOnCompleteListener(LocationCallback(deferred))
                locationPromise = deferred.promise()
            }
        }

        val scanPromise = scanDevice.scan(resolveAlwaysDeferred)
        // when() combines the scan and location promises in that order; MatchLookupCallback and
        // ScanFailHandler depend on that order through index 0 and index 1.
        AndroidDeferredManager().`when`(scanPromise, locationPromise).done(MatchLookupCallback(fragment)).fail(ScanFailHandler(fragment)).always(ScanAlwaysCallback(fragment, resolveAlwaysCallback))
    }

    /**
     * Returns the match whose card covers the list's centre point; it is null when the list is
     * empty or the centre falls in a divider gap.
     */
    private fun getSelectedMatch(): ColorMatch? {
        val view = matchesView.findChildViewUnder(matchesView.width / 2f, matchesView.height / 2f) ?: return null
        val holder = matchesView.getChildViewHolder(view) ?: return null
        return (holder as? MatchHolder)?.match
    }

    /**
     * Asks for coarse location under the Bluetooth permission message, since Android ties
     * Bluetooth device discovery to location permission.
     */
    private fun requestBluetoothPermission() {
        (activity as? BackAwareActivity)?.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, "Android_Scan_Scan_Permission_Bluetooth")
    }


    /**
     * Reads the scan result at index 0 and the location at index 1, clears lastError, attaches the
     * location, which may be null, to the observation and matches it with animation.
     */
    class MatchLookupCallback(val fragment: ScanFragment) : DoneCallback<MultipleResults> {
        override fun onDone(result: MultipleResults) {
            val results = result
            val match = results.get(0)
            val observation = match.result as Observation

            val location = results.get(1)
            val loc = location.result as Location?
            fragment.lastError = null

            observation.location = loc

            fragment.matchObservation(observation, true).done(MatchesDoneCallback())
        }

        /**
         * Plays the no-match sound for an empty result; otherwise it plays the match sound and
         * records the best match with accepted=false, before any accept tap.
         */
        inner class MatchesDoneCallback : DoneCallback<List<ColorMatch>> {
            override fun onDone(matches: List<ColorMatch>) {

                if (matches.isEmpty()) {
                    fragment.noMatchSound?.start()
                } else {
                    fragment.matchSound?.start()
                    acceptMatch(matches.first(), false)
                }
            }
        }
    }

    /**
     * Only a scan rejection at index 0 is handled. lastError is set before matchObservation so
     * updateEmptyMatchView can choose the ambient light message, and a dialog explains the
     * internet-required error.
     */
    class ScanFailHandler(val fragment: ScanFragment) : FailCallback<OneReject> {
        override fun onFail(error: OneReject) {
            if (error.index == 0) {
                fragment.noMatchSound?.start()
                fragment.lastError = error.reject as DeviceError
                fragment.lastScanResult = null
                fragment.matchObservation(null, true)

                if (fragment.lastError == DeviceError.InternetRequired) {
                    val builder = AlertDialog.Builder(fragment.context!!)
                    builder.setMessage(TranslationStore.translate("Scan_Scan_InternetRequired_Notification"))
                            .setPositiveButton(TranslationStore.translate("General_Continue"), null)
                            .create().show()
                }
            }
        }
    }

    /**
     * Runs after success or failure, re-enabling the scan button and then calling the callback
     * half of the scan's stats task.
     */
    class ScanAlwaysCallback(val fragment: ScanFragment, val resolveAlways: () -> Unit) : AlwaysCallback<MultipleResults, OneReject> {
        override fun onAlways(doneStatus: Promise.State, resolvedResult: MultipleResults?, rejectedResult: OneReject?) {
            fragment.scanButton.setInProgress(false)
            fragment.scanInProgress = false
            resolveAlways()
        }
    }

    /**
     * Turns the fused client's task into a deferred value, resolving null on failure so a missing
     * location never fails the scan.
     */
    class LocationCallback(private val deferred: DeferredObject<Location?, Void, Void>) : OnCompleteListener<Location> {
        override fun onComplete(task: Task<Location>) {
            if (task.isSuccessful) {
                deferred.resolve(task.result)
            } else {
                deferred.resolve(null)
            }
        }

    }

    /**
     * Once the Firebase user is known, builds a ScanRecord from the match, the user and the
     * accepted flag, and posts it through the shared Volley queue; the response and any error are
     * ignored.
     */
    class StatUploader(val match: ColorMatch, val accepted: Boolean) : DoneCallback<com.google.firebase.auth.FirebaseUser> {
        override fun onDone(result: com.google.firebase.auth.FirebaseUser) {
            val scanStat = ScanRecord(match, result, accepted)

            val request = ApiRequest(
                    Request.Method.POST,
                    "https://stats.colorapp.example/api/stat/scan",
                    scanStat,
                    Void::class.java,
                    NoopListener,
                    ErrorIgnorer,
                    ScanRecord.gson
            )

            val queue = AppContext.requestQueue()
            queue.add(request)
        }

        object NoopListener : com.android.volley.Response.Listener<Void> {
            override fun onResponse(response: Void?) {}
        }
        object ErrorIgnorer : (ApiRequest.ApiError) -> Unit {
            override fun invoke(error: ApiRequest.ApiError) {}
        }
    }


    /**
     * An inner class so it can reach the activity's inflater and the fragment's showMatchDetail
     * through its holders.
     */
    inner class MatchAdapter : RecyclerView.Adapter<MatchHolder>() {
        var matches: List<ColorMatch> = Collections.emptyList<ColorMatch>()
            private set
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchHolder {
            val view = activity!!.layoutInflater.inflate(R.layout.fragment_scan_match, parent, false)
            return MatchHolder(view)
        }

        override fun getItemCount(): Int {
            return matches.size
        }

        override fun onBindViewHolder(holder: MatchHolder, position: Int) {
            val match = matches[position]
            // Only the first card gets the full list for its label; with three matches, item 0
            // receives all three and items 1 and 2 receive an empty list.
            val otherMatches = if (position == 0) { matches } else { emptyList() }

            holder.match = match

            val text = if (match != null) {
                match.buildSpannable(
                        holder.itemView.context,
                        match.preferredColor,
                        ScanConfiguration.getInstance().labelFormat,
                        otherMatches)
            } else {
                ""
            }

            holder.label.text = text

            // Fills the card with the match's preferred colour, or black when there is none.
            holder.background.paint.color = match?.preferredColor?.toRgb()?.toColorInt() ?: Color.BLACK

            match?.preferredColor?.let {
                // Uses the same lightness threshold of 70 as updateDeviceColors, so the eye icon
                // stays readable on the card colour.
                val foreground = if (it.lightness < 70) { Color.WHITE } else { Color.BLACK }
                holder.eyeButton.imageTintList = ColorStateList.valueOf(foreground)
            }

        }

        /**
         * Copies the list so later changes to the caller's list cannot alter the adapter, then
         * redraws every item.
         */
        fun setMatches(matches: List<ColorMatch>) {
            this.matches = ArrayList(matches)
            notifyDataSetChanged()
        }
    }

    /**
     * Holds the match bound to this row so clicks can open its detail; match is null until
     * onBindViewHolder sets it.
     */
    inner class MatchHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var match: ColorMatch? = null
        var label: TextView
        var eyeButton: AppCompatImageButton
        var background: ShapeDrawable

        init {
            label = itemView.findViewById(R.id.fragment_scan_match_label)
            eyeButton = itemView.findViewById(R.id.fragment_scan_match_eye)

            val context = itemView.context
            val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.resources.displayMetrics)
            // The first four radii are the top-left and top-right x,y pairs, so only the top
            // corners are rounded, by 6dp each.
            background = ShapeDrawable(RoundRectShape(floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f), null, null))

            itemView.background = background

            label.typeface = UIConfiguration.instance.regularTypeface

            // The row and the eye button both open the detail page, and neither does anything
            // before a match is bound.
            itemView.setOnClickListener {
                if (match != null) {
                    showMatchDetail(this@ScanFragment, match!!)
                }
            }
            eyeButton.setOnClickListener {
                if (match != null) {
                    showMatchDetail(this@ScanFragment, match!!)
                }
            }
        }
    }


    companion object {
        /**
         * The same key is used to read the selection here and to write it from the collection
         * selection menu.
         */
        private val prefsKey = "ScanActiveCollections"

        // Stored selection, else the default collections, else all collections
        fun loadActiveCollections(): List<ColorCollection> {
            val preferences = ScanPreferences.getScanPreferences()
            val stored = preferences.getStringSet(prefsKey, HashSet(DeckConfiguration.instance.defaultCollections))
            val all = ColorCollection.all
            var active = all.filter { stored.contains(it.code) }
            // Stored codes that match no current collection fall back to the defaults, and if
            // those also match nothing, all collections are returned, so the result is empty only
            // when ColorCollection.all is.
            if (active.isEmpty()) {
                val defaults = HashSet(DeckConfiguration.instance.defaultCollections)
                active = all.filter { defaults.contains(it.code) }
            }
            return if (!active.isEmpty()) active else all
        }

        // Uploads scan statistics for real (non-demo) observations
        private fun acceptMatch(match: ColorMatch, accepted: Boolean) {
            val observation = match.primaryColor
            // Skips matches without a primary colour and demo observations; the upload waits on
            // the auth promise, so it runs only once a user is available.
            if (observation != null && observation.source != ObservationSource.Demo) {
                FirebaseRepository.instance.authPromise.done(StatUploader(match, accepted))
            }
        }
    }

    private lateinit var deviceIcon: ImageView
    private lateinit var findDeviceButton: Button
    private lateinit var noDeviceView: View
    private lateinit var deviceStatusView: DeviceStatusView
    private lateinit var emptyMatchLabel: TextView
    private lateinit var emptyMatchView: View
    private lateinit var nixHandView: View
    private lateinit var batteryView: BatteryView
    private lateinit var deviceLabel: DeviceLabel
    private lateinit var deviceBar: View
    private lateinit var buttonsBackground: View


    /**
     * Called with the centred match after the accept button records it.
     */
    var onMatchSelected: ((m: ColorMatch) -> Boolean)? = null

    private var locationClient: FusedLocationProviderClient? = null
    private var scanInProgress = false

    private var noMatchSound: MediaPlayer? = null
    private var matchSound: MediaPlayer? = null
    /**
     * The last matched observation; it is null before any scan and after a failed scan, and it
     * decides the no-device prompt and the no-match message.
     */
    private var lastScanResult: Observation? = null
    /**
     * The rejection from the last failed scan, cleared when a scan succeeds; only AmbientLight
     * changes the Ready message.
     */
    private var lastError: DeviceError? = null

    private var deviceScanner: DeviceScanner? = null
    /**
     * On connect, registers this fragment as a listener, hands the scanner to the status view and
     * refreshes every device-driven view; a preferred device also triggers the permission request.
     */
    private var serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            deviceScanner = (binder as DeviceScanner.ScannerBinder).scanner
            deviceScanner?.addListener(this@ScanFragment)

            deviceStatusView.setDeviceScanner(deviceScanner)
            updateButtonState()
            updateDeviceInfo()
            updateNoDeviceView()

            if (deviceScanner?.hasPreferredDevice() == true) {
                requestBluetoothPermission()
            }
            updateEmptyMatchView()
        }

        // Unbinding does not trigger this, so onStop calls it with null; it detaches the status
        // view and listener and drops the scanner reference.
        override fun onServiceDisconnected(name: ComponentName?) {
            deviceStatusView.setDeviceScanner(null)
            deviceScanner?.removeListener(this@ScanFragment)
            deviceScanner = null
        }
    }


    private lateinit var scanButton: ScanButton
    private lateinit var acceptButton: Button
    private lateinit var scannedColorView: View
    /**
     * The spring system drives the accept button's spring and is created with the fragment.
     */
    private val springSystem = com.facebook.rebound.SpringSystem.create()
    private val acceptButtonSpring = springSystem.createSpring()
    private lateinit var matchesView: RecyclerView
    private val matchAdapter = MatchAdapter()
    private var activeCollections: ArrayList<ColorCollection> = arrayListOf()
    private var acceptVisible = true

    /**
     * statsSource is the parent for each scan's timed stats task; statsSubscription is the
     * function onStop invokes before replacing both.
     */
    private var statsSource: DeferredTask
    private var statsSubscription: () -> Unit

    /**
     * Sets up the first source and subscription pair here; onStop creates the next pair the same
     * way.
     */
    init {
        val task = DeferredTask.childOf(DeferredTask.create())
        statsSubscription = task.first
        statsSource = task.second
    }

}
