package com.bratavan.ui

import android.support.v4.app.Fragment

/** An activity that shows a fragment full screen above its content. */
interface FragmentHost {
    /**
     * Shows the fragment full screen above the content; clearFragment removes it.
     */
    fun setFragment(fragment: Fragment)

    fun clearFragment()
}
