package com.bratavan.firebase

/**
 * onMove reports both the old and the new position of the item.
 */
interface ListUpdateListener<T> {
    fun onInit(snapshots: com.google.firebase.a.c)
    fun onAdd(item: T, index: Int)
    fun onMove(item: T, fromIndex: Int, toIndex: Int)
    fun onStart()
    fun onRemove(item: T, index: Int)
    fun onStop()
    fun onChange(item: T, index: Int)
    fun onDestroy()
}
