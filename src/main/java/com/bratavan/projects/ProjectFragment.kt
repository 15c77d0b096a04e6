/*
 * Shows the items of one selected project in a vertical list: a header row for the project itself,
 * then one row per item from a Firebase query kept in a sorted snapshot list. setProject swaps the
 * query when the project changes. reload starts the adapter listening, and onDataLoaded ends the
 * loading state. Loading cross-fades the list, the add button and the progress bar. Selection mode
 * expands item rows, hides the add button and lets the trash action delete the checked items,
 * tracked in a set that the row click handlers and the menu share.
 */
package com.bratavan.projects

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.bratavan.deck.DeckItemView
import com.bratavan.deck.MatchDetailFragment
import com.bratavan.firebase.FirebaseListAdapter
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.firebase.SortedSnapshotList
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ColorDetail
import com.bratavan.projects.model.ProjectItem
import com.bratavan.projects.view.ProjectItemHolder
import com.bratavan.projects.view.ProjectNameView
import com.bratavan.ui.NavigationFragment
import java.util.HashSet

class ProjectFragment : Fragment(), NavigationFragment.MenuProvider {

    /**
     * Set through setProject. It is read by the add button, the header row and the match detail
     * title.
     */
    var selectedProject: Project? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var addButton: FloatingActionButton
    private lateinit var progressBar: ProgressBar
    private var emptyView: View? = null

    /**
     * Created with the fragment, not the view, so the adapter and its data outlive view
     * recreation.
     */
    private val projectItems = SortedSnapshotList<ProjectItem>(ProjectItem.SNAPSHOT_PARSER)
    private val adapter = ProjectAdapter(projectItems)
    private var selectMenuItem: MenuItem? = null
    /**
     * Starts true so a freshly created view shows the progress bar until the adapter reports that
     * data has loaded.
     */
    private var loading = true
    private var selectionMode = false

    /**
     * Items checked in selection mode. It is cleared on every mode change, and adapter removals
     * drop entries from it.
     */
    private val selectedItems = HashSet<ProjectItem>()
    var hostManagesListening = false

    /**
     * Called by the add button with the selected project; its Boolean result is ignored.
     */
    var onAddColor: ((Project) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_project, container, false)

        this.recyclerView = v.findViewById(R.id.fragment_project_recyclerview)
        this.recyclerView.setAdapter(this.adapter)
        this.recyclerView.setLayoutManager(LinearLayoutManager(this.context, RecyclerView.VERTICAL, false))

        this.emptyView = v.findViewById(R.id.fragment_project_empty)
        this.progressBar = v.findViewById(R.id.fragment_project_progress)

        this.addButton = v.findViewById(R.id.fragment_project_add)
        this.addButton.setOnClickListener {
            val selectedProject = this.selectedProject
            if (selectedProject != null) {
                val callback = onAddColor
                if (callback != null)
                    callback(selectedProject)
            }
        }

        // Applied without animation because the views are new: an animated call returns early when
        // the state is unchanged and would leave the default alphas.
        this.setLoading(loading, false)

        return v
    }

    fun setProject(project: Project?) {

        // Compared with equals, so an equal but distinct Project counts as unchanged and only
        // refreshes the header.
        val changed = this.selectedProject != project
        this.selectedProject = project

        if (project != null) {

            if (changed) {

                // Before onCreateView the lateinit views are unset, and setLoading would throw, so
                // only the flag-driven state is skipped here.
                if (this.view != null)
                    this.setLoading(true, true)

                // Matches dborder values of the form "key_…", because the backtick follows the
                // underscore in character order. Example: for key "abc", "abc_7" lies in ["abc_",
                // "abc`"], but "abcd" sorts after "abc`". A null key queries the range "_" to "`".
                val key = project.key ?: ""
                val query = FirebaseRepository.instance.root()
                        .child(ProjectItem.KIND)
                        .orderByChild("dborder")
                        .startAt("${key}_")
                        .endAt("${key}`")
                this.projectItems.setQuery(query)

            } else {

                // Same project: refreshes any visible header views in place, with no new query.
                val count = this.recyclerView.childCount
                for (i in 0 until count) {
                    val child = this.recyclerView.getChildAt(i)
                    if (child is ProjectNameView)
                        child.setProject(project)
                }
            }
        } else {

            // No project: the list is hidden behind the progress bar, but the previous query is
            // left in place.
            if (this.view != null)
                this.setLoading(true, false)
        }
    }

    override fun onResume() {
        super.onResume()

        // When hostManagesListening is set, listening is not started here and was not stopped on
        // pause, so the adapter keeps its existing listener across the pause.
        if (!this.hostManagesListening)
            this.reload()
    }

    override fun onPause() {

        if (!this.hostManagesListening)
            this.adapter.stopListening()

        // Selection is always dropped on pause, without animation and regardless of
        // hostManagesListening.
        this.setSelectionMode(false, false)
        super.onPause()
    }

    fun reload() {

        // Switches straight to loading; onDataLoaded later fades the list back in.
        this.setLoading(true, false)
        this.adapter.startListening()
    }

    fun stopListening() {
        this.adapter.stopListening()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_project_actions, menu)
        // Kept so updateControls can hide the select action while the list is empty.
        this.selectMenuItem = menu.findItem(R.id.fragment_project_actions_select)

        this.updateControls()
    }

    /**
     * Menu supplied to the navigation host through MenuProvider; its trash action is handled in
     * onOptionsItemSelected.
     */
    override fun inflateMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.fragment_project_select_actions, menu)
    }

    override fun refreshMenu() {

        this.setSelectionMode(false, true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (super.onOptionsItemSelected(item))
            return true

        when (item?.itemId) {
            R.id.fragment_project_actions_select -> {

                this.setSelectionMode(true, true)
            }

            R.id.fragment_project_select_actions_trash -> {

                // Only items with a non-empty key can be deleted; the deletions come back through
                // the listener as onItemRemoved.
                for (projectItem in this.selectedItems) {
                    if (projectItem.key.isNotEmpty()) {

                        FirebaseRepository.instance.root()
                                .child(ProjectItem.KIND).child(projectItem.key).removeValue()
                    }
                }

                this.setSelectionMode(false, true)
            }
        }

        // Returns false even for handled actions.
        return false
    }

    private fun updateControls() {

        // The empty view appears only after loading has finished and the list has no items, so an
        // empty list during loading shows just the progress bar.
        emptyView?.visibility = if (!loading && this.projectItems.items.size <= 0) View.VISIBLE else View.GONE

        selectMenuItem?.isVisible = this.projectItems.items.size > 0
    }

    private fun setLoading(loading: Boolean, animated: Boolean) {

        // An animated call does nothing when the state already matches; a non-animated call always
        // reapplies the alphas.
        if (animated && loading == this.loading)
            return

        this.loading = loading

        this.updateControls()

        if (animated) {

            val list = arrayListOf<Animator>(
                    ObjectAnimator.ofFloat(recyclerView, View.ALPHA, if (loading) 0f else 1f),
                    ObjectAnimator.ofFloat(addButton, View.ALPHA, if (loading) 0f else 1f),
                    ObjectAnimator.ofFloat(progressBar, View.ALPHA, if (loading) 1f else 0f)
            )
            // All three fades run together for 200 ms.
            list.forEach { item -> item.duration = 200 }
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(list)
            animatorSet.start()
        } else {

            recyclerView.alpha = if (loading) 0f else 1f
            addButton.alpha = if (loading) 0f else 1f
            progressBar.alpha = if (loading) 1f else 0f
        }

    }

    private fun setSelectionMode(enable: Boolean, animated: Boolean) {

        // Same guard as setLoading: the non-animated path always clears the selection and resets
        // the rows.
        if (animated && this.selectionMode == enable)
            return

        this.selectionMode = enable
        this.selectedItems.clear()

        // Only attached rows are reset here. Rows attached later take their expansion from
        // onViewAttachedToWindow and their checked state from onBindViewHolder.
        val count = this.recyclerView.childCount
        for (i in 0 until count) {
            val child = this.recyclerView.getChildAt(i)
            val holder = this.recyclerView.getChildViewHolder(child)
            if (holder is ProjectItemHolder) {

                holder.setChecked(false, false)
                holder.setExpanded(enable, animated)
            } else if (holder is ProjectHolder) {

                holder.projectView.setEditing(enable, animated)
            }
        }

        if (animated) {

            // The button is made visible before it fades in. When hiding, it becomes GONE only
            // after the fade ends, so it stays visible while fading.
            if (!enable)
                addButton.visibility = View.VISIBLE

            val animator = ObjectAnimator.ofFloat(addButton, View.ALPHA, if (enable) 0f else 1f)
            animator.duration = 200
            if (enable) {
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        addButton.visibility = View.GONE
                    }
                })
            }

            animator.start()
        } else {

            addButton.alpha = if (enable) 0f else 1f
            addButton.visibility = if (enable) View.GONE else View.VISIBLE
        }

        NavigationFragment.find(this)?.setSelectedItemId(if (enable) 1 else null)
    }

    class ProjectHolder(val projectView: ProjectNameView) : RecyclerView.ViewHolder(projectView)

    class EmptyHolder(v: View) : RecyclerView.ViewHolder(v)

    inner class ProjectAdapter(items: SortedSnapshotList<ProjectItem>) :
            FirebaseListAdapter<ProjectItem>(items) {

        /**
         * Any item type other than COLOR maps to typeEmpty and is drawn as a blank view.
         */
        private val typeEmpty = 0
        private val typeHeader = -1
        private val typeColor = 1

        /**
         * Keeps a deleted item from staying in the selection.
         */
        override fun onItemRemoved(item: ProjectItem, index: Int) {
            super.onItemRemoved(item, index)

            selectedItems.remove(item)
        }

        /**
         * The single header row shifts every item down by one, so position p shows items[p - 1].
         */
        override fun getHeaderCount(): Int = 1

        override fun getItemViewType(position: Int): Int {

            // Position 0 holds the project header
            if (position == 0)
                return typeHeader

            // Example: position 3 reads items[2].
            val type = this.items.items[position - 1].type
            return when (type) {
                ProjectItem.ProjectType.COLOR -> typeColor

                else -> typeEmpty
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            if (viewType == typeHeader) {

                val item = ProjectNameView(parent.context)
                // Header row fills the parent width and is 80dp tall, converted to pixels for
                // the current screen density.
                val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, this@ProjectFragment.resources.displayMetrics).toInt()
                item.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

                return ProjectHolder(item)
            }

            if (viewType == typeColor) {
                val content = DeckItemView(parent.context)

                // Color rows get a 10dp margin on all sides and a fixed 125dp height.
                val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, this@ProjectFragment.resources.displayMetrics).toInt()
                val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125.0f, this@ProjectFragment.resources.displayMetrics).toInt()

                val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
                params.setMargins(padding, padding, padding, padding)
                content.layoutParams = params

                return ProjectItemHolder.create(content)
            }

            // Fallback for typeEmpty: an empty view with default size.
            return EmptyHolder(View(parent.context))
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            if (viewHolder is ProjectHolder) {

                viewHolder.projectView.setProject(selectedProject)
            } else if (viewHolder is ProjectItemHolder) {

                val item = this.items.items[position - 1]

                val projectDetail = item.detail
                // Only a ColorDetail supplies a match; any other detail leaves match null.
                val match = ((projectDetail as? ColorDetail))?.match

                // Clicking the container toggles the item in selectedItems and animates the check.
                // Items with an empty key ignore clicks, as they cannot be deleted.
                viewHolder.container.setOnClickListener {

                    if (item.key.isNotEmpty()) {

                        val selected = selectedItems.contains(item)
                        if (selected)
                            selectedItems.remove(item)
                        else
                            selectedItems.add(item)

                        viewHolder.setChecked(!selected, true)
                    }
                }
                // A recycled row shows the checked state of the item it now shows, taken from the
                // shared set.
                viewHolder.setChecked(selectedItems.contains(item), false)

                if (match != null) {

                    viewHolder.content.setOnClickListener {

                        val fragment = MatchDetailFragment.newInstance(match)
                        // The detail screen is titled with the current project's display name, if
                        // any.
                        fragment.title = selectedProject?.displayName

                        NavigationFragment.find(this@ProjectFragment)?.pushFragment(fragment)
                    }
                    viewHolder.content.setMatch(match)
                } else {
                    // A rebound row keeps nothing of the item it showed before.
                    viewHolder.content.setOnClickListener(null)
                    viewHolder.content.setMatch(null)
                }
            }
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {

            if (holder is ProjectItemHolder) {

                // Rows created or reattached after a mode change still follow the current
                // selection mode.
                holder.setExpanded(selectionMode, false)
            }
        }

        override fun onBatchFinished() {
            super.onBatchFinished()

            // Refreshes the empty view and select action after each batch of list changes.
            updateControls()
        }

        override fun onDataLoaded() {
            super.onDataLoaded()

            // Ends loading with the animated fade; this is a no-op if loading has already ended.
            setLoading(false, true)
        }
    }
}
