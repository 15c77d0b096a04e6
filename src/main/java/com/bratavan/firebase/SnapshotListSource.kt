/*
 * Mirrors a Firebase query's children as an ordered list of snapshots and forwards each change to
 * a single ListUpdateListener. attach and stop are counted through depth: query listeners are
 * added on the first attach and removed only when stop brings the count back to zero, at which
 * point a removal is reported for every item. Child changes are grouped into batches. The first
 * change opens one, and the next value event closes it and, on the first load after attaching,
 * also reports onDataLoaded.
 */
package com.bratavan.firebase

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class SnapshotListSource : ChildEventListener, ValueEventListener {
    var query: Query? = null
    var listener: ListUpdateListener<DataSnapshot>? = null
    /**
     * Number of unmatched attach calls; stop does nothing once it is zero.
     */
    var depth: Int = 0
    var attached = false
    /**
     * Set once onDataLoaded has been reported for the current attachment, and cleared by attach
     * and stop.
     */
    var dirty = false

    /**
     * True between onBatchStarted and the matching onBatchFinished.
     */
    private var notifying = false

    val items: MutableList<DataSnapshot> = ArrayList()

    fun attach() {
        depth++
        if (query == null || attached) { return }

        attached = true
        dirty = false
        query!!.addChildEventListener(this)
        query!!.addValueEventListener(this)
    }

    override fun onCancelled(error: DatabaseError) {
        listener?.onError(error)
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        val key = snapshot.key ?: return
        val index = indexOfKey(key) ?: return

        val newValue = snapshot.value
        val oldValue = items[index].value
        // Compares the raw values with equals, so an event carrying an identical value produces no
        // notification.
        if ((oldValue as java.lang.Object) != (newValue as java.lang.Object)) {
            markChanging()
            items[index] = snapshot
            listener?.onItemChanged(snapshot, index)
        }
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        markChanging()
        // The child goes right after its predecessor, e.g. a previous key at index 2 puts it at 3;
        // a null predecessor puts it first.
        val newIndex = if (previousChildName != null) indexOfKey(previousChildName)!! + 1 else 0
        items.add(newIndex, snapshot)
        listener?.onItemAdded(snapshot, newIndex)
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {
        val key = snapshot.key ?: return
        markChanging()
        val index = indexOfKey(key)!!
        items.removeAt(index)
        listener?.onItemRemoved(snapshot, index)
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // An empty result produces no child events, so a batch is opened here to still report the load
        if (!snapshot.exists()) {
            markChanging()
        }
        if (notifying) {
            notifying = false
            listener?.onBatchFinished()
            if (!dirty) {
                dirty = true
                listener?.onDataLoaded()
            }
        }
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        val key = snapshot.key ?: return
        markChanging()
        val oldIndex = indexOfKey(key)!!
        items.removeAt(oldIndex)

        // The predecessor is looked up after the removal, e.g. [A,B,C] with A moved after C gives
        // C at 1, so A lands at 2.
        val newIndex = previousChildName?.let { indexOfKey(it) }?.inc() ?: 0
        items.add(newIndex, snapshot)

        // An unchanged position reports nothing, though the stored snapshot is still replaced.
        if (oldIndex != newIndex) {
            listener?.onItemMoved(snapshot, oldIndex, newIndex)
        }
    }

    fun stop() {
        if (depth == 0) { return }

        depth--
        if (depth != 0 || !attached) { return }

        attached = false
        dirty = false
        query!!.removeEventListener(this as ValueEventListener)
        query!!.removeEventListener(this as ChildEventListener)
        listener?.onBatchStarted()
        // Removals are reported from the last index down, e.g. 2, 1, 0, so each index is still
        // valid when the listener applies it.
        for ((index, snapshot) in items.withIndex().reversed()) {
            listener?.onItemRemoved(snapshot, index)
        }
        listener?.onBatchFinished()
        items.clear()
    }

    /**
     * Opens a batch only once; later changes join it until onDataChange closes it.
     */
    private fun markChanging() {
        if (notifying) {
            return
        }

        notifying = true
        listener?.onBatchStarted()
    }

    /**
     * Linear search by key, returning null when no item has that key.
     */
    private fun indexOfKey(key: String): Int? {
        val index = items.indexOfFirst { it.key == key }
        return if (index == -1) null else index
    }

}
