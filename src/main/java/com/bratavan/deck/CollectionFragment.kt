/*
 * Shows one color collection as a grid of swatches and, while a search query is non-empty, swaps
 * in a vertical list of match cards filled by a full-text search limited to that collection. Both
 * adapters live as long as the fragment, so loaded colors and search results outlive view
 * recreation, and the saved searchActive and query values are reapplied when the view and the menu
 * are rebuilt. Tapping a swatch or a card pushes a detail screen through the enclosing navigation
 * fragment.
 */
package com.bratavan.deck

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.DeckColor
import com.bratavan.deck.data.ColorCollection
import com.bratavan.firebase.TranslationStore
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.UIConfiguration
import org.jdeferred.android.AndroidDeferredObject
import java.util.Collections

class CollectionFragment : Fragment(), SearchView.OnQueryTextListener, NavigationFragment.TitleProvider {

	/**
	 * Set by newInstance and read for the title, for loading and for searches; onQueryTextChange
	 * dereferences it with !!, so typing a query while it is null throws.
	 */
	var collectionSource: ColorCollection? = null

	private lateinit var recyclerView: RecyclerView
	private lateinit var gridLayout: GridLayoutManager
	private lateinit var linearLayout: LinearLayoutManager
	/**
	 * Created with the fragment rather than the view, so after view recreation the check below
	 * finds colors already loaded and skips reloading.
	 */
	private val colorAdapter = ColorAdapter()
	private val searchAdapter = MatchAdapter()

	private var searchView: SearchView? = null
	/**
	 * Survives view recreation; onCreateView and onCreateOptionsMenu both use it to restore the
	 * search state.
	 */
	private var searchActive: Boolean = false
	private var query: String? = null

	/**
	 * Handed to each pushed detail fragment as its onAccept handler.
	 */
	var itemCallback: ((ColorMatch) -> Boolean)? = null

	override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
		val root = inflater.inflate(R.layout.fragment_collection, parent, false)
		root.setBackgroundColor(UIConfiguration.instance.lightTintColor)

		// Six columns until the first width change, when getSpanCount recomputes them.
		gridLayout = GridLayoutManager(context, 6)
		linearLayout = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

		recyclerView = root.findViewById(R.id.fragment_collection_list)
		recyclerView.layoutManager = gridLayout
		recyclerView.adapter = colorAdapter
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
				// Starting a drag dismisses the keyboard, and collapses the search box if it is
				// empty.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
					hideSearch()
			}
		})

		// recompute the grid columns when the width changes
		root.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
			if (oldRight - oldLeft != right - left) {
				// Example: a 2400 px wide view at density 2 gives 120 px columns and 20 spans; a
				// full rebind is needed because cell heights depend on the span count.
				gridLayout.spanCount = getSpanCount(this)
				colorAdapter.notifyDataSetChanged()
			}
		}

		// Colors load only while the adapter is empty; the list stays invisible until they arrive
		// and then fades in over 300 ms. With no collectionSource nothing loads and the list stays
		// at alpha 0.
		if (colorAdapter.itemCount == 0) {
			recyclerView.alpha = 0f
			collectionSource?.let { AndroidDeferredObject(it.loadColors()) }?.done { colors: List<DeckColor> ->
				colorAdapter.colors = ArrayList(colors)
				colorAdapter.notifyDataSetChanged()

				ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 1f)
						.apply { duration = 300 }
						.start()
			}
		}

		// Forced because the fresh RecyclerView was just given the grid, and a restored search
		// mode must still switch it to the list.
		setSearchMode(searchActive, true)
		return root
	}

	override fun onCreateOptionsMenu(menu: Menu?, menuInflater: MenuInflater?) {
		super.onCreateOptionsMenu(menu, menuInflater)
		menuInflater?.inflate(R.menu.fragment_collection, menu)

		if (menu != null) {
			val searchItem = menu.findItem(R.id.action_search)
			val view = searchItem.actionView as SearchView

			view.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_FILTER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
			view.setOnQueryTextListener(this)
			// Lets the expanded search field take the full toolbar width.
			view.maxWidth = Integer.MAX_VALUE
			view.findViewById<ImageView>(android.support.v7.appcompat.R.id.search_button)?.setImageResource(R.drawable.ic_search)
			view.queryHint = TranslationStore.translate("Deck_Collections_SearchPlaceholder")
			searchView = view

			// Restores a search kept from before recreation: expand, refill the text without
			// submitting, then drop focus and keyboard; the text is non-empty, so the box stays
			// expanded.
			if (searchActive) {
				view.isIconified = false
				view.setQuery(query, false)
				hideSearch()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}

	override fun onPause() {
		super.onPause()
		hideSearch()
	}

	/**
	 * Needs an attached context, as context!! throws otherwise.
	 */
	private fun hideSearch() {
		(context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
				.hideSoftInputFromWindow(searchView?.windowToken, 0)

		// Only an empty search box collapses, so a live query stays visible.
		if (searchView?.query.isNullOrEmpty())
			searchView?.isIconified = true
		searchView?.clearFocus()
	}

	override val title: CharSequence?
		get() {
			return collectionSource?.name
		}

	override fun onQueryTextSubmit(query: String?): Boolean {
		hideSearch()
		return true
	}

	override fun onQueryTextChange(newText: String?): Boolean {
		// Null or empty text leaves search mode; the search below still runs and refreshes the
		// list adapter even when the list is hidden.
		setSearchMode(newText?.isNotEmpty() ?: false, false)
		query = newText

		AndroidDeferredObject(DeckColor.search(DeckColor.toFtsQuery(newText ?: ""), listOf(collectionSource!!.collectionId))).done { results: List<DeckColor> ->
			searchAdapter.items = ArrayList(results.map { c -> ColorMatch(null, c) })
			searchAdapter.notifyDataSetChanged()
		}
		return true
	}

	private fun setSearchMode(active: Boolean, force: Boolean) {
		// Without force, repeated keystrokes in the same mode return here and do not reattach the
		// adapter on every character.
		if (!force && active == searchActive)
			return
		searchActive = active

		if (active) {
			recyclerView.layoutManager = linearLayout
			recyclerView.adapter = searchAdapter
		} else {
			recyclerView.layoutManager = gridLayout
			recyclerView.adapter = colorAdapter
		}
	}

	/**
	 * view is the padded outer frame that takes clicks; colorView is the inner view that is filled
	 * with the swatch color.
	 */
	internal inner class ColorHolder(private val view: View, val colorView: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
		var color: DeckColor? = null

		init {
			view.setOnClickListener(this)
		}

		override fun onClick(v: View?) {
			openColor(this@CollectionFragment, color)
		}
	}

	internal inner class ColorAdapter : RecyclerView.Adapter<ColorHolder>() {
		var colors: ArrayList<DeckColor>? = null

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHolder {
			val metrics = resources.displayMetrics
			// One dp of padding on every side leaves a two dp gap between neighbouring swatches.
			val outerPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics).toInt()
			val root = FrameLayout(context)

			// Each cell's height is the parent width divided by the column count, so cells come
			// out roughly square; this is why a width change must rebind everything, and binding
			// sets the height again.
			root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.measuredWidth / getSpanCount(this@CollectionFragment))
			root.setPadding(outerPadding, outerPadding, outerPadding, outerPadding)
			val view = View(parent.context)
			root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
			return ColorHolder(root, view)
		}

		override fun onBindViewHolder(holder: ColorHolder, position: Int) {
			val color = colors!![position]
			holder.color = color
			// Recycled cells take their height again from the current width, because cells created
			// before a width change still have the old height.
			holder.itemView.layoutParams.height = recyclerView.measuredWidth / getSpanCount(this@CollectionFragment)
			// Converts the stored Lab value to an RGB int; white is used when the color or any
			// step of the conversion is null.
			holder.colorView.setBackgroundColor(color?.lab?.toRgb()?.toColorInt() ?: Color.WHITE)
		}

		override fun getItemCount(): Int {
			return colors?.size ?: 0
		}
	}

	private inner class MatchAdapter : RecyclerView.Adapter<CardHolder>() {
		var items: List<ColorMatch> = Collections.emptyList()

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
			val v = DeckItemView(parent.context)
			val metrics = resources.displayMetrics
			// Cards get 10 dp margins on every side and a fixed height of 125 dp.
			val m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics).toInt()
			val h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, metrics).toInt()
			val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h)
			lp.setMargins(m, m, m, m)
			v.layoutParams = lp
			return CardHolder(v)
		}

		override fun onBindViewHolder(holder: CardHolder, position: Int) {
			val match = items[position]
			holder.card.setMatch(match)
			// The listener is replaced on every bind, so a recycled card opens the match it
			// currently shows.
			holder.card.setOnClickListener { openMatch(this@CollectionFragment, match) }
		}

		override fun getItemCount(): Int = items.size
	}

	private class CardHolder(val card: DeckItemView) : RecyclerView.ViewHolder(card)

	companion object {

		fun newInstance(collection: ColorCollection): CollectionFragment {
			val fragment = CollectionFragment()
			fragment.collectionSource = collection
			return fragment
		}

		private fun getSpanCount(f: CollectionFragment): Int {
			// Before the view exists the count falls back to the default of six.
			val parent = f.view ?: return 6
			val columnWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, f.resources.displayMetrics).toInt()
			// One column per 60 dp, never fewer than six: a 1440 px view at density 2 has 120 px
			// columns, giving 12.
			return kotlin.math.max(6, parent.measuredWidth / columnWidth)
		}

		fun openMatch(f: CollectionFragment, match: ColorMatch) {
			val fragment = MatchDetailFragment.newInstance(match)
			fragment.onAccept = f.itemCallback
			// If no enclosing navigation fragment is found, nothing is pushed and the tap has no
			// effect.
			NavigationFragment.find(f)?.pushFragment(fragment)
		}

		fun openColor(f: CollectionFragment, color: DeckColor?) {
			// A single color is opened through the same detail screen as a match, wrapped in a
			// match with no first value.
			openMatch(f, ColorMatch(null, color))
		}
	}
}
