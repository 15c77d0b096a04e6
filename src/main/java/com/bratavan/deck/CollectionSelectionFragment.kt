/*
 * Shows every ColorCollection in a vertical list and lets the user toggle which ones are in the
 * `selected` set. onCreateView builds the list and gives the adapter a copy of
 * ColorCollection.all. Each bound row reads `selected` to set its checkbox and opacity. A tap
 * changes the set, fades the row to its new state and then runs onSelectionChanged. Tapping cannot
 * remove the last selected collection.
 */
package com.bratavan.deck

import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.bratavan.deck.data.ColorCollection
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.UIConfiguration

class CollectionSelectionFragment : Fragment(), NavigationFragment.TitleProvider {

    private lateinit var recyclerView: RecyclerView
    private val adapter = CollectionAdapter()

    override var title: String? = null

    /**
     * Shared by every row; a row counts as selected when its collection is in this set. Rows read
     * it only when bound or tapped, so changes made from outside appear only after rows rebind.
     */
    var selected = HashSet<ColorCollection>()
    var onSelectionChanged : Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_collections, container, false)

        recyclerView = layout.findViewById<RecyclerView>(R.id.fragment_collections_list).apply {
            layoutManager = LinearLayoutManager(this@CollectionSelectionFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = this@CollectionSelectionFragment.adapter
            setBackgroundColor(UIConfiguration.instance.lightTintColor)
        }

        // Copies the list so the adapter keeps its own snapshot. Until this runs, collections is
        // null, which getItemCount treats as zero rows.
        adapter.collections = ArrayList(ColorCollection.all)
        adapter.notifyDataSetChanged()

        return layout
    }

    private inner class CollectionAdapter : RecyclerView.Adapter<CollectionViewHolder>() {
        var collections: ArrayList<ColorCollection>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
            val inflater = this@CollectionSelectionFragment.activity!!.layoutInflater
            val itemView = inflater.inflate(R.layout.fragment_select_collections_collection, parent, false)
            return CollectionViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
            val collection = collections!![position]

            holder.collection = collection
            holder.nameView.text = collection?.name ?: ""
            val data = collection?.brand ?: ""
            holder.brandView.text = data
            holder.brandView.visibility = if (data.isEmpty()) View.GONE else View.VISIBLE
            // Set without animation so a recycled row jumps straight to its new alpha instead of
            // fading from the previous collection's state.
            holder.updateSelection(false)
        }

        override fun getItemCount(): Int {
            return collections?.size ?: 0
        }
    }

    private inner class CollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var collection: ColorCollection? = null

        val nameView = itemView.findViewById<TextView>(R.id.fragment_selection_collections_collection_name)
        val brandView = itemView.findViewById<TextView>(R.id.fragment_selection_collections_collection_brand)

        private val checkBox = itemView.findViewById<CheckBox>(R.id.fragment_selection_collections_collection_checkbox)

        fun updateSelection(animate: Boolean) {
            val isSelected = selected.contains(collection)
            checkBox.isChecked = isSelected

            if(animate) {
                val a = ObjectAnimator.ofFloat(itemView, View.ALPHA, if (isSelected) 1f else 0.5f)
                a.duration = 200
                a.start()
            } else {
                itemView.alpha = if (isSelected) 1f else 0.5f
            }
        }

        override fun onClick(v: View?) {
            collection?.let { collection ->
                if(selected.contains(collection) && selected.size > 1) {
                    selected.remove(collection)
                } else {
                    selected.add(collection)
                }

                updateSelection(true)
                onSelectionChanged?.run()
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }
}
