/*
 * Toolbar title that stacks a logo and a single-line bold text in the centre and shows exactly one
 * of them, depending on setTitle.
 */
package com.bratavan.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/** The toolbar's title: the title text when there is one, the logo otherwise. */
class NavTitleView(context: Context) : FrameLayout(context) {

    companion object {
        val ID_LOGO = R.id.nav_title_logo

        fun create(context: Context) = NavTitleView(context)
    }

    private val logo = ImageView(context)
    private val titleView = TextView(context)

    init {
        logo.id = ID_LOGO
        logo.setImageResource(R.drawable.nav_logo)
        addView(logo, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The typeface comes from the shared UIConfiguration instance.
        titleView.typeface = UIConfiguration.instance.boldTypeface
        titleView.setSingleLine()
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Starts with no title, so the logo shows until a title is set.
        setTitle(null)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
        // Only null counts as no title: an empty string hides the logo and shows empty text.
        titleView.visibility = if (title == null) View.GONE else View.VISIBLE
        logo.visibility = if (title == null) View.VISIBLE else View.GONE
    }
}
