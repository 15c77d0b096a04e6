/*
 * Keeps a sorted, mapped view of an ordered stream of DataSnapshots. SnapshotListSource reports
 * adds, moves, changes and removals by snapshot position. Each snapshot is mapped through
 * SnapshotMapper and placed by ItemOrder, or by snapshot order when there is none. The positions
 * list links each snapshot index to its item index so later events can find their item, and
 * insertPosition and removePosition shift it to keep both lists in step. Changes are re-announced
 * to the ListUpdateListeners with sorted indices, subject to shouldNotify.
 */
package com.bratavan.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query

class SortedSnapshotList<T>(
    private val mapper: SnapshotMapper<T>,
    private val order: ItemOrder<T>? = null
) :
    ListUpdateListener<DataSnapshot> {
    internal val source = SnapshotListSource()
    internal val listeners = mutableSetOf<ListUpdateListener<T>>()
    /**
     * Mapped items in sorted order, kept in step with positions by the callbacks below.
     */
    val items = mutableListOf<T>()
    // Index in items for each snapshot position, or null when the snapshot mapped to no item
    private val positions = mutableListOf<Int?>()
    private var deferNotifications = false

    init {
        // Routes the source's callbacks into the methods below.
        source.listener = this
    }

    override fun onItemAdded(item: DataSnapshot, insertPos: Int) {
        insertSnapshot(item, insertPos)
    }

    /**
     * A move is a remove followed by a re-insert, so listeners see onItemRemoved and onItemAdded
     * rather than onItemMoved.
     */
    override fun onItemMoved(item: DataSnapshot, fromPos: Int, toPos: Int) {
        removeSnapshot(item, fromPos)
        insertSnapshot(item, toPos)
    }

    override fun onItemChanged(item: DataSnapshot, pos: Int) {
        val mappedItem = this.mapper.map(item)
        val oldSortedPos = this.positions[pos]
        // A snapshot that was unmapped, or that now maps to null, is skipped, so its old item
        // stays as it was.
        if (mappedItem == null || oldSortedPos == null) return

        // Re-sorts only when the new value is strictly ordered against the old one; items that are
        // equal or unordered keep their slot.
        val insertPos = if (this.order != null
            && (this.order.precedes(mappedItem, this.items[oldSortedPos])
                    || this.order.precedes(this.items[oldSortedPos], mappedItem))
        ) {
            // The scan still counts the old copy of this item, so insertPos can be one past its
            // final slot.
            var i = 0
            while (i < this.items.size && this.order.precedes(this.items[i], mappedItem)) {
                i += 1
            }

            i
        } else oldSortedPos

        // Corrects for the old copy. Example: with items [a,b,c], if b changes to sort after c,
        // then insertPos is 3 and the old slot is 1, so the final index is 2.
        val insertSortedPos = if (oldSortedPos < insertPos) insertPos - 1 else insertPos

        if (insertSortedPos != oldSortedPos) {
            this.items.removeAt(oldSortedPos)
            this.items.add(insertSortedPos, mappedItem)
            // The snapshot keeps its index and only its sorted index changes; the remove and
            // insert shift the other entries around both slots.
            removePosition(pos)
            insertPosition(pos, insertSortedPos)

            if (shouldNotify()) {
                for (listener in this.listeners)
                    listener.onItemMoved(mappedItem, oldSortedPos, insertSortedPos)
            }
        } else {
            this.items[oldSortedPos] = mappedItem
            if (shouldNotify()) {
                for (listener in this.listeners)
                    listener.onItemChanged(mappedItem, oldSortedPos)
            }
        }
    }

    override fun onItemRemoved(item: DataSnapshot, removePos: Int) {
        removeSnapshot(item, removePos)
    }

    /**
     * Clears dirty and reattaches only when something is already listening: the old query is
     * stopped first, and the new one is attached as often as the old one was.
     */
    fun setQuery(query: Query) {
        val depth = this.source.depth
        repeat(depth) { this.source.stop() }
        source.query = query
        source.dirty = false
        repeat(depth) { this.source.attach() }
    }

    override fun onBatchStarted() {
        if (shouldNotify()) {
            for (listener in this.listeners)
                listener.onBatchStarted()
        }
    }

    override fun onBatchFinished() {
        if (shouldNotify()) {
            for (listener in this.listeners)
                listener.onBatchFinished()
        }
    }

    /**
     * Forwarded even when notifications are deferred, unlike the batch and item events.
     */
    override fun onDataLoaded() {
        for (listener in this.listeners)
            listener.onDataLoaded()
    }

    private fun insertSnapshot(snapshot: DataSnapshot, insertPos: Int) {
        // An unmapped snapshot still takes a null slot in positions, so later snapshot indices
        // stay aligned.
        val item = this.mapper.map(snapshot) ?: return run { this.positions.add(insertPos, null) }

        // Inserts after every item that precedes it, so equal items keep arrival order; without an
        // order the item follows the items of the earlier snapshots.
        val insertSortedPos = if (this.order != null) {
            var i = 0
            while (i < this.items.size && this.order.precedes(this.items[i], item))
                i += 1

            i
        } else this.positions.subList(0, insertPos).count { it != null }

        this.items.add(insertSortedPos, item)
        // Every entry at or past insertSortedPos moves up one before the new entry is recorded,
        // which matches the items.add above.
        insertPosition(insertPos, insertSortedPos)
        if (shouldNotify()) {
            for (listener in this.listeners)
                listener.onItemAdded(item, insertSortedPos)
        }
    }

    private fun removeSnapshot(item: DataSnapshot, removePos: Int) {
        // The item is found by snapshot position; the passed snapshot itself is not read.
        val sortedPos = this.positions[removePos]
        if (sortedPos == null) {
            removePosition(removePos)
            return
        }

        // Listeners receive the mapped item and its sorted index, not the snapshot.
        val removeItem = this.items[sortedPos]
        this.items.removeAt(sortedPos)
        removePosition(removePos)
        if (shouldNotify()) {
            for (listener in this.listeners)
                listener.onItemRemoved(removeItem, sortedPos)
        }
    }

    /**
     * Shifts sorted indices at or above sortedPos up one, then records sortedPos for the new
     * snapshot. Example: positions [0, 1] with insert (1, 0) becomes [1, 2], then [1, 0, 2].
     */
    private fun insertPosition(snapshotPos: Int, sortedPos: Int) {
        val end = this.positions.size
        for (i in 0 until end) {
            val iValue = this.positions[i]
            if (iValue != null && iValue >= sortedPos) {
                this.positions[i] = iValue + 1
            }
        }

        this.positions.add(snapshotPos, sortedPos)
    }

    /**
     * Inverse of insertPosition: drops the entry and, if it held a sorted index, pulls every
     * larger index down one; a null entry shifts nothing.
     */
    private fun removePosition(snapshotPos: Int) {
        val sortedPos = this.positions[snapshotPos]
        this.positions.removeAt(snapshotPos)

        if (sortedPos != null) {
            val end = this.positions.size
            for (i in 0 until end) {
                val iValue = this.positions[i]
                if (iValue != null && iValue >= sortedPos) {
                    this.positions[i] = iValue - 1
                }
            }
        }
    }

    /**
     * Errors reach listeners whatever shouldNotify says.
     */
    override fun onError(error: DatabaseError) {
        for (listener in this.listeners)
            listener.onError(error)
    }

    /**
     * Item and batch events are sent unless notifications are deferred while the source is not
     * dirty.
     */
    private fun shouldNotify() = !deferNotifications || this.source.dirty

    interface SnapshotMapper<T> {
        /**
         * Returning null keeps the snapshot out of items while still tracking its position.
         */
        fun map(snapshot: DataSnapshot): T?
    }

    interface ItemOrder<T> {
        /**
         * Items for which precedes is false in both directions count as equal: a new one goes
         * after its equals, and a change between equals does not move it.
         */
        fun precedes(first: T, second: T): Boolean
    }
}
