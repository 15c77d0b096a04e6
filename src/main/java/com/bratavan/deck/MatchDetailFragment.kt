/*
 * Shows one ColorMatch: its preferred color recolors the gallery's impressions, the inset color
 * view displays the match, and a pager indicator follows the gallery's page. The match is supplied
 * only through newInstance and is read when the view is created. Tapping an impression opens an
 * ImpressionFragment seeded with the same color, the current page and the tapped image for its
 * transition. Page changes there are written back into this gallery, and the accept button is
 * shown only when onAccept is set.
 */
package com.bratavan.deck

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bratavan.deck.color.ColorMatch
import com.bratavan.ui.FragmentHost
import com.bratavan.ui.NavigationFragment
import cz.intik.overflowindicator.OverflowPagerIndicator

class MatchDetailFragment: Fragment(), ImpressionGallery.ImpressionGalleryListener,
    NavigationFragment.TitleProvider {

    override fun onGalleryReady() {

    }

    override var title: String? = null

    override fun onImpressionSelected(impression: ImpressionView) {
        val fragment = ImpressionFragment()
        fragment.color = match?.preferredColor
        fragment.activeIndex = gallery?.activeIndex
        fragment.sourceImage = impression.imageView
        // Keeps this gallery on the same page as the full-screen view, so the page shown there is
        // also the one shown here.
        fragment.listener = object: ImpressionFragment.PageListener {
            override fun onPageSelected(index: Int) {
                gallery?.activeIndex = index
            }
        }
        (activity as? FragmentHost)?.setFragment(fragment)
    }

    override fun onActiveIndexChanged(index: Int) {
        pagerIndicator?.onPageSelected(index)
    }

    private var match: ColorMatch? = null
    private lateinit var acceptButton: Button
    private var colorView: InsetColorView? = null
    private var pagerIndicator: OverflowPagerIndicator? = null
    private var gallery: ImpressionGallery? = null
    /**
     * The click handler ignores the returned Boolean; a null value at view creation hides the
     * accept button.
     */
    internal var onAccept: ((ColorMatch) -> Boolean)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_match_detail, container, false)

        gallery = root.findViewById(R.id.fragment_match_detail_impressions)
        colorView = root.findViewById(R.id.fragment_match_detail_color)
        pagerIndicator = root.findViewById(R.id.fragment_match_detail_pager)
        acceptButton = root.findViewById(R.id.fragment_match_detail_accept)

        gallery?.listener = this
        // The indicator is attached to the gallery as a RecyclerView and is also told of page
        // changes through onActiveIndexChanged.
        pagerIndicator?.attachToRecyclerView(gallery)
        val color = match?.preferredColor
        color?.let {
            gallery?.setColor(it)
        }

        acceptButton.visibility = if (onAccept == null) View.GONE else View.VISIBLE

        acceptButton.setOnClickListener {
            match?.let {
                onAccept?.invoke(it)
            }
        }

        colorView?.match = match

        return root
    }

    /**
     * Sets the match directly on the new instance, before any view exists, so onCreateView can
     * pass its color to the gallery.
     */
    companion object Factory {
        fun newInstance(match: ColorMatch): com.bratavan.deck.MatchDetailFragment {
            val ret = MatchDetailFragment()
            ret.match = match
            return ret
        }
    }
}
