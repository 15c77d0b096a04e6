/*
 * Bridges a SortedSnapshotList to a RecyclerView. startListening registers the adapter as a
 * listener of the list and attaches the list's source, and stopListening undoes both. Each add,
 * remove, move or change index is turned into an adapter position by adding the header count.
 * Subclasses can override the header and footer counts and supply the view holders. Batch and
 * error callbacks do nothing here.
 */
package com.bratavan.firebase

import android.support.v7.widget.RecyclerView

import com.google.firebase.database.DatabaseError

abstract class FirebaseListAdapter<T>(val items: SortedSnapshotList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ListUpdateListener<T> {
    private var listening = false
    private var recyclerView: RecyclerView? = null

    open fun getHeaderCount(): Int { return 0 }
    fun startListening() {
        // A second call while already listening returns early, so the adapter is registered only
        // once.
        if (listening) { return }

        listening = true
        items.listeners += this
        items.source.attach()
    }

    override fun getItemCount(): Int = items.items.size + getHeaderCount() + getFooterCount()

    open fun getFooterCount(): Int { return 0 }

    override fun onItemAdded(item: T, index: Int) {
        val position = getHeaderCount() + index
        notifyItemInserted(position)
    }

    fun stopListening() {
        if (!listening) { return }

        listening = false
        items.source.stop()
        items.listeners -= this
    }

    /**
     * Rebinds a visible row directly; a row that is off screen is skipped and gets the new data
     * when it is next bound.
     */
    override fun onItemChanged(item: T, index: Int) {
        val position = getHeaderCount() + index
        // This will be null if the view is not in the RecyclerView
        val holder = recyclerView?.findViewHolderForAdapterPosition(position)
        if (holder != null) {
            onBindViewHolder(holder, position)
        }
    }

    override fun onItemRemoved(item: T, index: Int) {
        val position = getHeaderCount() + index
        notifyItemRemoved(position)
    }

    override fun onItemMoved(item: T, from: Int, to: Int) {
        notifyItemMoved(getHeaderCount() + from, getHeaderCount() + to)
    }

    override fun onBatchStarted() {
        // Do nothing
    }

    override fun onBatchFinished() {
        // Do nothing
    }

    /**
     * Redraws every position, including any header and footer rows.
     */
    override fun onDataLoaded() {
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so onItemChanged can find visible holders; it is cleared again on detach.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }


    override fun onError(error: DatabaseError) {
        // Do nothing
    }

}
