/*
 * Runs SortedSnapshotList against a local Firebase database under Robolectric. A recording
 * ListUpdateListener checks the order of add, move, change and remove events and the final item
 * list. Each database write is followed by idling the main looper, so the list's callbacks run
 * before the next write. The second test checks that snapshots the mapper turns into null never
 * reach the items.
 */
package com.bratavan.firebase

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveSortedListTest {
    class Item(val name: String, val rank: Long)

    @Test
    fun listenerSeesItemsInOrder() {
        val ref = FirebaseDatabase.getInstance(FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())).reference.child("live")
        /**
         * Writes one child under live. The rank is written as an Int, but the database hands
         * numbers back as Long, which is why the mapper casts it to Long.
         */
        fun put(key: String, group: String, rank: Int, name: String) = ref.child(key).setValue(mapOf("group" to group, "rank" to rank, "name" to name))
        put("k1", "g", 2, "a")
        put("k2", "g", 1, "b")
        put("k9", "h", 0, "z")

        /**
         * Items are ordered by ascending rank, so with k1 (rank 2) and k2 (rank 1) both matching,
         * b ends up before a.
         */
        val list = SortedSnapshotList(object : SortedSnapshotList.SnapshotMapper<Item> {
            override fun map(snapshot: DataSnapshot): Item {
                val value = snapshot.value as Map<*, *>
                return Item(value["name"] as String, value["rank"] as Long)
            }
        }, object : SortedSnapshotList.ItemOrder<Item> {
            override fun precedes(first: Item, second: Item) = first.rank < second.rank
        })
        val log = mutableListOf<String>()
        list.listeners += object : ListUpdateListener<Item> {
            override fun onDataLoaded() { log += "loaded" }
            override fun onItemAdded(item: Item, index: Int) { log += "add ${item.name} $index" }
            override fun onItemMoved(item: Item, fromIndex: Int, toIndex: Int) { log += "move ${item.name} $fromIndex $toIndex" }
            override fun onBatchStarted() {}
            override fun onItemRemoved(item: Item, index: Int) { log += "remove ${item.name} $index" }
            override fun onBatchFinished() {}
            override fun onItemChanged(item: Item, index: Int) { log += "change ${item.name} $index" }
            override fun onError(error: DatabaseError) { log += "error" }
        }
        /**
         * Only children whose group is g match the query, so k9 never appears in the log.
         */
        list.setQuery(ref.orderByChild("group").equalTo("g"))
        list.source.attach()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        put("k3", "g", 3, "c")
        looper.idle()
        ref.child("k1/rank").setValue(5)
        looper.idle()
        ref.child("k2/name").setValue("B")
        looper.idle()
        ref.child("k2/group").setValue("h")
        looper.idle()

        /**
         * Trace: a is added at 0, then b (rank 1) is added at 0 ahead of it, then loaded fires.
         * Next, c (rank 3) lands at 2. When a's rank becomes 5 it moves from 1 to 2. Renaming k2
         * is a change at 0. Moving k2 to group h drops it from the query, which is a removal at 0.
         */
        assertEquals(listOf("add a 0", "add b 0", "loaded", "add c 2", "move a 1 2", "change B 0", "remove B 0"), log)
        assertEquals(listOf("c", "a"), list.items.map { it.name })
    }

    @Test
    fun unorderedListLeavesOutUnmappedSnapshots() {
        val ref = FirebaseDatabase.getInstance(FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())).reference.child("plain")
        ref.child("a").setValue("skip")
        ref.child("b").setValue("x")
        ref.child("c").setValue("y")
        val list = SortedSnapshotList(object : SortedSnapshotList.SnapshotMapper<String> {
            // Returning null for skip keeps child a out of the list. With no ItemOrder, the
            // remaining items keep the query's key order.
            override fun map(snapshot: DataSnapshot) = (snapshot.value as String).takeIf { it != "skip" }
        })
        list.setQuery(ref)
        list.source.attach()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("x", "y"), list.items)
    }
}
