/*
 * Shows every color collection in one vertical list and, while the search text is non-empty, swaps
 * that list's adapter to one holding color matches from a full-text search. The single
 * RecyclerView is shared by both adapters, and setSearchMode decides which one is attached.
 * searchActive and searchQuery are fields rather than view state, so onCreateView and
 * onCreateOptionsMenu can restore the search mode and its text when views are rebuilt. Tapping a
 * collection or a match pushes a detail fragment onto the enclosing navigation stack and hands it
 * onItemSelected. Dragging the list or submitting the query only hides the keyboard.
 */
package com.bratavan.deck

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import com.bratavan.deck.color.ColorMatch
import com.bratavan.deck.data.DeckColor
import com.bratavan.deck.data.ColorCollection
import com.bratavan.firebase.TranslationStore
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.UIConfiguration
import org.jdeferred.DoneCallback
import org.jdeferred.android.AndroidDeferredObject
import java.util.Collections

class CollectionsFragment: Fragment(), SearchView.OnQueryTextListener {
    /**
     * Both adapters are created with the fragment, not with its view, so their items outlive a
     * destroyed and recreated view.
     */
    private val collectionAdapter = CollectionAdapter()
    private val matchAdapter = MatchAdapter()

    private var searchView: SearchView? = null
    /**
     * True while the match adapter is attached; onCreateOptionsMenu also reads it to reopen the
     * search field.
     */
    private var searchActive = false
    /**
     * Last text seen by onQueryTextChange, put back into a rebuilt SearchView when search was
     * active.
     */
    private var searchQuery: String? = null

    /**
     * Passed unchanged to MatchDetailFragment.onAccept and CollectionFragment.itemCallback; it is
     * never invoked here.
     */
    var onItemSelected: ((ColorMatch) -> Boolean)? = null
    /**
     * Assigned in onCreateView; setSearchMode writes its adapter, so calling it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.fragment_collections, container, false)

        recyclerView = mainView.findViewById(R.id.fragment_collections_list)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = collectionAdapter
        recyclerView.setBackgroundColor(UIConfiguration.instance.lightTintColor)

        // A drag gesture hides the keyboard, and collapses the field if it is empty, so the list
        // can be read.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    dismissSearch()
                }
            }
        })

        // A fresh copy of ColorCollection.all is given to the adapter.
        collectionAdapter.items = ArrayList(ColorCollection.all)
        collectionAdapter.notifyDataSetChanged()

        // The adapter was just set to collectionAdapter, so when searchActive is already true,
        // force is needed to get past the unchanged-state early return and reattach matchAdapter.
        setSearchMode(searchActive, force=true)

        return mainView
    }

    private fun hideKeyboard() {
        // Requires an attached fragment: context!! throws otherwise.
        val imm = context!!.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)

        // The field collapses back to its icon only when empty, so typed text stays visible.
        if ((searchView?.query?.length ?: 0) == 0) {
            searchView?.isIconified = true
        }

        searchView?.clearFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and no search field exists.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        hideKeyboard()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.fragment_collections, menu)

        // The menu is checked only after the inflate call, which already received it.
        if (menu == null) {
            return
        }

        val searchItem: MenuItem = menu.findItem(R.id.action_search)

        val searchView = searchItem.actionView as SearchView

        // Plain filter text with suggestions turned off.
        searchView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_FILTER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        searchView.setOnQueryTextListener(this)
        // Lifts the default width cap, so the expanded field can fill the toolbar.
        searchView.maxWidth = Integer.MAX_VALUE

        // Changed icon
        searchView.findViewById<ImageView>(android.support.v7.appcompat.R.id.search_button)?.setImageResource(R.drawable.ic_search)

        // Localized placeholder
        searchView.queryHint = TranslationStore.translate("Deck_Collections_SearchPlaceholder")

        // Kept for hideKeyboard, which reads its window token, query and focus.
        this.searchView = searchView

        // When search was active before the menu was rebuilt, the field is expanded and refilled
        // without submitting, then the keyboard is hidden.
        if (searchActive) {
            searchView.isIconified = false
            searchView.setQuery(searchQuery, false)
            this.hideKeyboard()
        }
    }

    override fun onQueryTextSubmit(text: String?): Boolean {
        // Returning true marks the submit as handled; the results are already on screen from
        // typing.
        dismissSearch()
        return true
    }

    override fun onQueryTextChange(text: String?): Boolean {
        // Null or empty text selects the collection list; any character selects the match list.
        setSearchMode(text?.isNotEmpty() ?: false)

        searchQuery = text

        // Every keystroke starts its own search; the deck runs them one at a time on its single
        // thread, so results are applied in the order the text was typed.
        AndroidDeferredObject(DeckColor.search(DeckColor.toFtsQuery(text ?: ""), null)).done(DoneCallback { items ->
            matchAdapter.items = ArrayList(items.map { ColorMatch(null, it) })

            // The whole list was replaced, so every row is rebound.
            matchAdapter.notifyDataSetChanged()
        })

        return true
    }

    private fun setSearchMode(active: Boolean, force: Boolean = false) {
        // Skips reassigning the adapter when the mode has not changed; force bypasses this check.
        if (!force && active == searchActive) {
            return
        }
        searchActive = active

        if (active) {
            recyclerView.adapter = matchAdapter
        } else {
            recyclerView.adapter = collectionAdapter
        }
    }

    inner class CollectionAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Null until onCreateView fills it; getItemCount reports zero meanwhile.
         */
        var items: ArrayList<ColorCollection>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CollectionViewHolder(activity!!.layoutInflater.inflate(R.layout.fragment_collections_collection, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as CollectionViewHolder
            // Stored on the holder so its click handler knows which collection to open.
            holder.collection = items!![position]

            holder.nameView.text = holder.collection?.name ?: ""

            holder.brandView.text = holder.collection?.brand ?: ""
            // A null or empty brand hides its row instead of leaving a blank line.
            holder.brandView.visibility = if ((holder.collection?.brand ?: "").isEmpty()) View.GONE else View.VISIBLE
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }
    }

    inner class CollectionViewHolder(viewRoot: View): RecyclerView.ViewHolder(viewRoot), View.OnClickListener {
        var collection: ColorCollection? = null

        val nameView: TextView = itemView.findViewById(R.id.fragment_collections_collection_name)
        val brandView: TextView = itemView.findViewById(R.id.fragment_collections_collection_brand)

        init {
            // The whole row is clickable, not only its text.
            viewRoot.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            openCollection(collection)
        }
    }

    inner class MatchAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Empty until the first search result arrives.
         */
        var items: List<ColorMatch> = Collections.emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The row view is built in code, with its size and margins set below.
            val view = DeckItemView(parent.context)

            // Setup margin
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, resources.displayMetrics).toInt()

            // Setup height
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125.0f, resources.displayMetrics).toInt()

            // Apply layout parameters
            val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            // At a density of 2.0, 10 dp gives 20 px on each side and 125 dp gives a fixed height
            // of 250 px; toInt truncates any fraction.
            layoutParams.setMargins(margin, margin, margin, margin)

            view.layoutParams = layoutParams

            return MatchViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as MatchViewHolder
            val match = items[position]

            holder.deckItemView.setMatch(match)
            // The listener is replaced on each bind, so a recycled row opens the match now shown
            // in it.
            holder.deckItemView.setOnClickListener({ openColor(match) })
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    class MatchViewHolder(val deckItemView: DeckItemView):RecyclerView.ViewHolder(deckItemView)

    private fun openColor(match: ColorMatch) {
        val fragment = MatchDetailFragment.newInstance(match)
        fragment.onAccept = onItemSelected
        /**
         * When no NavigationFragment is found, nothing is pushed.
         */
        NavigationFragment.find(this)?.pushFragment(fragment)
    }

    private fun dismissSearch() {
        hideKeyboard()
    }

    private fun openCollection(collection: ColorCollection?) {
        if (collection == null) {
            return
        }

        val fragment = CollectionFragment.newInstance(collection)
        fragment.itemCallback = this.onItemSelected

        NavigationFragment.find(this)?.pushFragment(fragment)
    }
}
