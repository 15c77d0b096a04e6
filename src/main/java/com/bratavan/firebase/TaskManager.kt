package com.bratavan.firebase

/**
 * Holds the app-wide root task; it is never completed, so its children end only on their own.
 */
object TaskManager {
    /**
     * Created once, when TaskManager is first loaded; instance() returns this same task every
     * time.
     */
    private val root = DeferredTask.create()
    fun instance() = root
}
