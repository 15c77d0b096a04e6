/*
 * A horizontally paging RecyclerView that shows one impression per page, each rendered for the
 * current LabColor. On construction it parses the item list from the custom asset
 * "impression.json" in the background, hands it to the adapter and scrolls to the item whose name
 * was saved in preferences. While scrolling, onScrolled reports each change of the centered index
 * to the listener and writes the centered item's name back under the same key. The adapter shares
 * rendered bitmaps through a cache keyed by name and color, and the first ImpressionView that
 * reports a load triggers one onGalleryReady callback.
 */
package com.bratavan.deck

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.bratavan.deck.palette.NamedColor
import com.bratavan.firebase.CustomAssets
import com.bratavan.firebase.TaskManager
import com.bratavan.colorimetry.Illuminant
import com.bratavan.colorimetry.LabColor
import com.bratavan.firebase.resolveAfterDelay
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.jdeferred.DoneCallback
import org.jdeferred.DonePipe
import org.jdeferred.android.DeferredAsyncTask
import java.io.InputStreamReader
import java.util.Collections

class ImpressionGallery
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr), RecyclerView.OnChildAttachStateChangeListener, View.OnClickListener, ImpressionView.ImpressionLoadListener
{
    private val impressionAdapter = ImpressionAdapter()
    // Stays true until the first child reports a load; onLoaded clears it so onGalleryReady fires
    // only once per gallery.
    private var readyPending = true
    // Preference key holding the name of the last centered impression
    private val prefKey = "ImpressionLast"

    init {
        adapter = impressionAdapter
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // Snapping settles each fling with one page centered, which is the point that activeIndex
        // and getCenterImpressionView sample.
        PagerSnapHelper().attachToRecyclerView(this)

        // The transparent drawable only supplies width: its 2dp intrinsic width becomes the gap
        // the divider inserts between pages, e.g. 6px at a display density of 3.0.
        val decoration = object: ColorDrawable(Color.TRANSPARENT) {
            override fun getIntrinsicWidth(): Int {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
            }
        }

        addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL).apply { setDrawable(decoration) })

        val task = ImpressionLoader()
        task.execute()
        // Runs once the asset is parsed; if no item carries the saved name, indexOfFirst gives -1
        // and the gallery stays at position 0.
        task.promise().then(DoneCallback<ImpressionData> { impressionData ->
            setItems(impressionData.items)

            val preferences = DeckConfiguration.getPreferences(context)
            val lastImpression = preferences.getString(prefKey, "")
            val itemIndex = impressionData.items.indexOfFirst { it.name == lastImpression }

            if (itemIndex != -1) {
                activeIndex = itemIndex
            }
        })

        // Registered so every page attached later gets the zoom setting, image fitting and click
        // handling.
        addOnChildAttachStateChangeListener(this)
    }

    var zoomEnabled: Boolean = false
    var listener: ImpressionGalleryListener? = null
    // Null until the first scroll, so the first onScrolled always reports an index.
    private var lastActiveIndex: Int? = null

    // Rebinds every item; because the color is part of the bitmap cache key, pages are rendered
    // anew for a new color rather than reusing bitmaps made for the old one.
    fun setColor(color: LabColor) {
        impressionAdapter.color = color
        impressionAdapter.notifyDataSetChanged()
    }

    fun setItems(items: List<NamedColor>) {
        impressionAdapter.impressions = items.toMutableList()
        impressionAdapter.notifyDataSetChanged()
    }

    // Takes the adapter position of the child under the view's center and clamps it to [0,
    // itemCount - 1], so a position of -1 reads as 0; with an empty adapter the upper bound is -1
    // and the getter returns -1. The setter jumps without animation.
    var activeIndex: Int
        get() = Math.min(impressionAdapter.itemCount - 1, Math.max(0, getChildAdapterPosition(findChildViewUnder(width * 0.5f, height * 0.5f))))
        set(value) { scrollToPosition(value) }

    fun getCenterImpressionView(): ImpressionView? {
        return findChildViewUnder(width * 0.5f, height * 0.5f) as? ImpressionView
    }

    // onScrolled fires on every scroll step; comparing with lastActiveIndex cuts this down to one
    // listener call and one preference write per change of the centered item.
    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)

        val currentIndex = activeIndex
        val gotEqual = lastActiveIndex != null && lastActiveIndex == currentIndex

        if (!gotEqual) {
            lastActiveIndex = currentIndex
            listener?.onActiveIndexChanged(currentIndex)

            // Remember the centered impression so it can be restored when the gallery loads
            val preferences = DeckConfiguration.getPreferences(context!!)
            val centerView = getCenterImpressionView()

            preferences.edit().putString(prefKey, centerView?.impression?.name ?: "").apply()
        }
    }

    // zoomEnabled is read only here, so changing it affects pages attached afterwards, not pages
    // already on screen.
    override fun onChildViewAttachedToWindow(view: View) {
        (view as? ImpressionView)?.let {
            it.setZoomEnabled(zoomEnabled)
            it.imageView.fitToView()
            it.setOnClickListener(this)
        }
    }

    override fun onChildViewDetachedFromWindow(view: View) {
    }

    override fun onClick(view: View) {
        (view as? ImpressionView)?.let {
            listener?.onImpressionSelected(it)
        }
    }

    // The callback is posted through the view's handler so the listener runs after the current
    // work; with no handler nothing is posted, although readyPending is already cleared.
    override fun onLoaded(impressionView: ImpressionView) {
        if (readyPending) {
            readyPending = false

            handler?.post {
                listener?.onGalleryReady()
            }
        }
    }

    class ImpressionViewHolder(itemView: ImpressionView) : RecyclerView.ViewHolder(itemView)
    {
        var impressionView: ImpressionView? = itemView
    }

    class ImpressionData {
        @Expose @SerializedName("items")
        val items: List<NamedColor> = emptyList()
    }

    inner class ImpressionAdapter : RecyclerView.Adapter<ImpressionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImpressionViewHolder {
            val impressionView = ImpressionView(parent.context)

            impressionView.setListener(this@ImpressionGallery)
            impressionView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            return ImpressionViewHolder(impressionView)
        }

        /**
         * A recycled view may still hold the previous position's image, so it is cleared and made
         * transparent before the new impression is assigned.
         */
        override fun onBindViewHolder(holder: ImpressionViewHolder, position: Int) {
            val impression = impressions[position]
            val currentColor = color
            val impressionView = holder.impressionView

            impressionView?.imageView?.apply {
                setImageBitmap(null)
                alpha = 0f
            }

            impressionView?.bitmap = null
            impressionView?.animateVisibility(true, false)
            impressionView?.impression = impression
            impressionView?.animateVisibility(true, false)

            if (impressionView != null) {
                // Rendered bitmaps are shared per impression and color
                val key = impression.name + ":" + currentColor
                var promise = ImpressionView.bitmapCache[key]

                // On a cache miss the render starts only after initialWait; the promise itself is
                // cached, so binds of the same name and color before the render finishes all share
                // one ImageProcessTask.
                if (promise == null) {
                    promise = resolveAfterDelay<Unit, Throwable, Unit>(TaskManager.instance(), impressionView.initialWait, Unit).then(DonePipe<Unit, Bitmap, Throwable, Unit> {
                        val task = ImpressionView.ImageProcessTask(impression, currentColor)
                        task.execute()
                        task.promise()
                    })
                    ImpressionView.bitmapCache.put(key, promise)
                }

                // Captured before then() so BitmapApplier knows whether the bitmap was already
                // available at bind time.
                val wasResolved = promise.isResolved()
                promise.then(ImpressionView.BitmapApplier(impressionView, wasResolved))
            }
        }

        override fun getItemCount(): Int {
            return impressions.size
        }

        /**
         * Black (all components zero) under D50 until setColor supplies a real color.
         */
        var color = LabColor(0.0, 0.0, 0.0, Illuminant.D50)
        var impressions: List<NamedColor> = Collections.emptyList()
    }

    // Parses on a background thread; only @Expose fields are read, Illuminant values go through
    // their own adapter, and use() closes the reader even if parsing throws.
    class ImpressionLoader : DeferredAsyncTask<Unit, Unit, ImpressionData>() {
        override fun doInBackgroundSafe(vararg params: Unit): ImpressionData {
            val stream = CustomAssets.openCustomAsset("impression.json")
            return InputStreamReader(stream).use { GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantAdapter()).create().fromJson(it, ImpressionData::class.java) }
        }
    }

    // Tapping a page gives onImpressionSelected, a change of the centered item gives
    // onActiveIndexChanged, and the first page load gives onGalleryReady.
    interface ImpressionGalleryListener {
        fun onImpressionSelected(impressionView: ImpressionView)
        fun onActiveIndexChanged(index: Int)
        fun onGalleryReady()
    }
}
