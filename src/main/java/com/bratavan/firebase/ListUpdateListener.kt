package com.bratavan.firebase

import com.google.firebase.database.DatabaseError

/**
 * onItemMoved reports both the old and the new position of the item.
 */
interface ListUpdateListener<T> {
    fun onDataLoaded()
    fun onItemAdded(item: T, index: Int)
    fun onItemMoved(item: T, fromIndex: Int, toIndex: Int)
    fun onBatchStarted()
    fun onItemRemoved(item: T, index: Int)
    fun onBatchFinished()
    fun onItemChanged(item: T, index: Int)
    fun onError(error: DatabaseError)
}
