/*
 * Shows the signed-in user's projects as a horizontal, snapping carousel, newest first, where the
 * centred card is the current one. Once the auth promise resolves, a database query for projects
 * owned by that user fills a SortedSnapshotList. ProjectsAdapter lays that list out behind two
 * header slots, a spacer and a new-project card, followed by a trailing spacer. Spacer widths and
 * the layout manager's scrollOffset are both derived from the list width and a 150dp card width,
 * so they are recomputed whenever the width changes. Scroll callbacks turn the centre card's
 * offset into a fractional project index for PositionListener and fade cards by their distance
 * from the centre. snapTo keeps at most one pending promise, which is settled when scrolling goes
 * idle or the user drags, and selectProject and snapToNewProject chain onSnapFinished
 * notifications onto it.
 */
package com.bratavan.projects

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.LinearSnapHelper
import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.firebase.FirebaseListAdapter
import com.bratavan.firebase.SortedSnapshotList
import com.bratavan.colorimetry.ColorPalette
import com.bratavan.projects.model.Project
import com.bratavan.projects.view.ProjectColorsView
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseError
import org.jdeferred.FailFilter
import org.jdeferred.Promise
import kotlin.math.abs

@Suppress("UnnecessaryVariable")
class ProjectsListFragment : Fragment() {
    private val tagString = "ProjectsListFragment"
    /**
     * Main-thread handler used only to post the delayed onSnapFinished callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Assigned in onCreateView, so anything reading it, such as currentPosition or
     * updateLayoutOffset, must run after the view exists.
     */
    lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: SmoothLayoutManager

    /**
     * Ordered by ProjectDateComparator and filled by the query set in onCreate, which runs once
     * authentication resolves.
     */
    val items = SortedSnapshotList(Project.SNAPSHOT_PARSER, ProjectDateComparator())
    private val adapter = ProjectsAdapter(items)
    /**
     * Pixel width of a 150dp card, set in onCreateView; every position and alpha calculation
     * divides by it.
     */
    private var itemWidth: Float = 0.0f
    var listener: PositionListener? = null

    /**
     * Promise of the animated snap in flight, if any; snapTo replaces it and the scroll listener
     * settles it.
     */
    private var pendingPromise: org.jdeferred.Deferred<Unit, Unit, Unit>? = null

    private var selectedProjectId: String? = null

    /**
     * onPositionChanged receives currentPosition, which is -1.0 at the new-project card and 0.0 at
     * the newest project; onSnapFinished fires after a delay once a snap or new-project creation
     * completes.
     */
    interface PositionListener {
        fun onPositionChanged(position: Float)
        fun onSnapFinished()
    }

    private class ProjectDateComparator : SortedSnapshotList.ItemOrder<Project> {
        override fun precedes(lhs: Project, rhs: Project): Boolean {
            // With >=, projects with larger updated values come first, and equal values return
            // true in both directions.
            return lhs.updated >= rhs.updated
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // startAt and endAt on the same uid restrict the owner-ordered query to exactly that
        // owner, so the list stays empty until a user is known.
        FirebaseRepository.instance.authPromise
                .done(object : org.jdeferred.DoneCallback<FirebaseUser> {
                    override fun onDone(user: FirebaseUser?) {
                        val userId = user!!.uid
                        val query = FirebaseRepository.instance.root().
                                child(Project.TYPE_NAME).orderByChild("owner")
                                .startAt(userId).endAt(userId)
                        items.setQuery(query)
                    }
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val resources = getResources()
        val itemWidthDp = 150
        // computeOffset repeats this same 150dp conversion, so the two values must stay equal.
        itemWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, itemWidthDp.toFloat(), resources.displayMetrics)

        val layoutManager = SmoothLayoutManager(context!!)
        this.layoutManager = layoutManager

        val layout = inflater.inflate(R.layout.fragment_projects_list, container, false)

        val recyclerView = layout.findViewById<RecyclerView>(R.id.fragment_projects_list_recyclerview)!!
        this.recyclerView = recyclerView
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = ProjectItemAnimator()
        recyclerView.setHasFixedSize(true)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Called for every scrolled pixel, so listeners see the position change
                // continuously during drags, flings and snaps.
                listener?.onPositionChanged(currentPosition)
                updateItemAlphas()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Rejecting on a user drag means a snap interrupted by the finger never reports
                // completion.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                { // Touch. Cancel any pending scroll
                    pendingPromise?.reject(Unit)
                    pendingPromise = null
                }
                else if (newState == RecyclerView.SCROLL_STATE_IDLE) { // Finished
                    // Idle ends both smooth scrolls and LinearSnapHelper flings, resolving
                    // whichever snap was waiting.
                    pendingPromise?.resolve(Unit)
                    pendingPromise = null
                }
            }
        })

        // The snap helper settles flings on the view nearest the list centre, matching the
        // centring that scrollOffset and the spacers set up.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)

        // Only a width change matters here, because spacers and scrollOffset depend on width
        // alone.
        layout.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) { // Width changed
                updateLayoutOffset()
                updateItemAlphas()
            }
        }

        return layout
    }

    override fun onResume() {
        super.onResume()
        // The adapter listens only while the fragment is resumed; onPause stops it.
        adapter.startListening()
        updateLayoutOffset()
    }

    override fun onPause() {
        adapter.stopListening()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        updateLayoutOffset()
    }

    private fun updateLayoutOffset() {
        // Rebinding every holder makes the spacers re-read computeOffset with the current width.
        // For example, scrollOffset becomes 650 for a 1600px list with 300px cards: the left edge
        // that centres a card.
        adapter.notifyDataSetChanged()
        layoutManager.scrollOffset = (recyclerView.width * 0.5f - itemWidth * 0.5f).toInt()

    }

    /**
     * Fractional index into items of whatever lies under the horizontal centre, measured at the
     * top edge. It is 0.0 when the first project is exactly centred, -1.0 for the new-project
     * card, and 0 when no child lies under that point.
     */
    val currentPosition: Float
        get() {
            val offset = recyclerView.width * 0.5f
            val centerView =
                    recyclerView.findChildViewUnder(
                            offset,
                            0.0f
                    ) ?: return 0.0f

            // Fractional position = (center of list) / itemWidth, relative to center of views
            // (Assuming view left position is in range [0, itemWidth])
            // Then subtract 1 to offset for the left spacing view

            val centerPosition = recyclerView.getChildAdapterPosition(centerView) - 1
            val fractionalPosition = (offset - itemWidth * 0.5f - centerView.x) / itemWidth
            // With a width of 1600 and an itemWidth of 300, a card at adapter position 3 with x =
            // 590 gives 3 - 1 + (800 - 150 - 590) / 300 - 1 = 1.2, that is, 20% past the second
            // project.
            return centerPosition + fractionalPosition - 1.0f
        }

    fun selectProject(project: Project, animate: Boolean) {
        // A project that is not in the list yields -1, so no scroll happens and nothing is
        // notified.
        val itemIndex = adapter.items.items.indexOf(project)
        val index = itemIndex + adapter.getHeaderCount()
        if (itemIndex != -1) {
            // ScrollDoneHandler runs only on resolve, so a snap cancelled by a drag or by a newer
            // snapTo never reports onSnapFinished.
            snapTo(index, animate).then(ScrollDoneHandler())
        }
    }

    /**
     * @param index The absolute adapter (not items) index
     */
    private fun snapTo(index: Int, animated: Boolean): Promise<Unit, Unit, Unit> {
        // Only one snap may be pending: the earlier caller's chain sees a rejection before this
        // one starts.
        pendingPromise?.reject(Unit)
        pendingPromise = null

        val deferred = org.jdeferred.impl.DeferredObject<Unit, Unit, Unit>()

        // The check converts back to adapter index by adding the two header slots. An item within
        // a hundredth of its width of the centre counts as already in place, since item widths
        // and offsets need not be whole pixels.
        if (abs(currentPosition + 2.0f - index) < 0.01f) {
            // Same position, so don't animate
            listener?.onPositionChanged(currentPosition)
            updateItemAlphas()
            // The promise is already resolved, so then-callbacks the caller attaches still run.
            return deferred.resolve(Unit).promise()
        } else if (animated) {
            // The scroll listener resolves or rejects this later, when scrolling goes idle or the
            // user starts dragging.
            pendingPromise = deferred
            recyclerView.smoothScrollToPosition(index)
        } else {
            // Jumping with scrollOffset puts the card's left edge where it is centred, and the
            // promise resolves synchronously.
            layoutManager.scrollToPositionWithOffset(index, layoutManager.scrollOffset)
            updateItemAlphas()
            deferred.resolve(Unit)
        }
        return deferred
    }

    private fun updateItemAlphas() {
        // Only attached children are faded; views attached later get their alpha at the next
        // scroll or item animator callback.
        for (i in 0..recyclerView.childCount - 1) {
            val child = recyclerView.getChildAt(i)
            applyAlpha(child)
        }
    }

    private fun applyAlpha(view: View) {
        val centerListX = recyclerView.width * 0.5f
        val centerViewX = view.x - recyclerView.scrollX + view.width * 0.5f
        val scrolledCentersDistance = abs(centerListX - centerViewX)
        // Distance is measured in card widths and clamped to [0, 1], so alpha falls linearly from
        // 1.0 at the centre to 0.5 at one card away or more. A card 150px off-centre with an
        // itemWidth of 300 gets 0.75.
        val progress = Math.max(0.0f, Math.min(1.0f, scrolledCentersDistance / itemWidth))
        val alphaFactor = 1.0f - progress
        view.alpha = 0.5f + alphaFactor * 0.5f
    }

    private object DatabaseErrorFilter : FailFilter<Exception, DatabaseError> {
        override fun filterFail(result: Exception?): DatabaseError {
            // Maps any failure of the creation chain into the DatabaseError type that
            // snapToNewProject promises.
            return DatabaseError.fromException(result)
        }
    }

    private object ExceptionPromiseFunction :
            org.jdeferred.FailPipe<Unit, FirebaseUser, Exception, Unit> {
        /**
         * Turns a rejected snap (Unit) into a rejected Exception promise so the failure types of
         * the chain line up; the new Exception carries no detail.
         */
        override fun pipeFail(result: Unit?): Promise<FirebaseUser, Exception, Unit> {
            return org.jdeferred.impl.DeferredObject<FirebaseUser, Exception, Unit>().reject(Exception()).promise()
        }
    }

    /**
     * Runs only after the snap resolved and auth resolved; it creates and saves the project, then
     * tells the listener 800ms later that the snap finished.
     */
    private inner class UserProjectCreator : org.jdeferred.DoneFilter<FirebaseUser, Project> {
        override fun filterDone(user: FirebaseUser): Project {
            val userId = user.uid

            val project = Project(userId)
            project.save()

            selectedProjectId = project.key

            val animationDuration = 800L
            handler.postDelayed(object : Runnable {
                override fun run() {
                    listener?.onSnapFinished()
                }
            }, animationDuration)

            return project
        }
    }

    fun snapToNewProject(animated: Boolean): Promise<Project, DatabaseError, Unit> {
        // Adapter index 1 is the new-project card. A cancelled snap rejects the chain, so no
        // project is created if the user drags away or another snap starts first.
        return snapTo(1, animated)
                .then(org.jdeferred.DonePipe<Unit, FirebaseUser, Exception, Unit> { _ ->
                    FirebaseRepository.instance.authPromise
                }, ExceptionPromiseFunction)
                .then(UserProjectCreator(), DatabaseErrorFilter)
    }

    private inner class ScrollDoneHandler : org.jdeferred.DoneCallback<Unit> {
        override fun onDone(result: Unit?) {
            // Notify the listener shortly after the snap has completed
            val scrollFixDelay = 100L
            handler.postDelayed(object : Runnable {
                override fun run() {
                    listener?.onSnapFinished()
                }
            }, scrollFixDelay)
        }
    }

    private class SpacerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * A bare View whose width is rewritten on every bind to the current spacer width.
         */
        val spacerView = view
    }

    inner class ProjectsAdapter(items: SortedSnapshotList<Project>) :
            FirebaseListAdapter<Project>(items) {
        /**
         * View types are 0 (paddingType) for both spacers, 1 for the new-project card and 2 for
         * projects.
         */
        private val newType = 1
        private val projectType = 2

        // When the item at the centered position moves, snap to its new adapter position.
        override fun onItemMoved(item: Project, oldIndex: Int, newIndex: Int) {
            // Both oldIndex and the rounded currentPosition are item indices, so this fires only
            // when the centred project moves, and the jump happens before super dispatches the
            // move.
            if (oldIndex == Math.round(currentPosition)) {
                snapTo(newIndex + getHeaderCount(), false)
            }
            super.onItemMoved(item, oldIndex, newIndex)
        }

        private var paddingType = 0
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is ProjectViewHolder) {
                // Two header items precede the projects
                val project = items.items[position - 2]
                viewHolder.project = project

                // Builds a two-line label: the uppercased name, or "?" when it is missing, at 13dp
                // in black, then the location at 11dp only when it is non-empty.
                val labelString = SpannableStringBuilder()
                val nameString =
                        SpannableString(project?.displayName?.uppercase() ?: "?")
                val nameTextSize = 13
                nameString.setSpan(AbsoluteSizeSpan(nameTextSize, true), 0,
                        nameString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                nameString.setSpan(ForegroundColorSpan(Color.BLACK), 0,
                        nameString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                labelString.append(nameString)
                if (project != null && project.location != null && !project.location!!.isEmpty()) {
                    val locationString = SpannableString("\n" + project.location!!)
                    val locationTextSize = 11
                    locationString.setSpan(AbsoluteSizeSpan(locationTextSize, true), 0,
                            locationString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    locationString.setSpan(ForegroundColorSpan(-0x67000000), 0,
                            locationString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    labelString.append(locationString)
                }
                viewHolder.summaryLabel.text = labelString

                val colors = project?.colors ?: emptyList()
                viewHolder.colorsView.setColors(colors)
                val emptyColor =
                        project?.emptyColor ?: ColorPalette.defaultColor()
                viewHolder.colorsView.setEmptyColor(emptyColor)
                // Resets the summary scroll so a recycled holder never shows the previous
                // project's scrolled state.
                viewHolder.setSummaryScrolled(false, false)
            } else if (viewHolder is SpacerViewHolder) {
                // Both spacers start at the centring offset, and the leading one is one card width
                // narrower. For a 1600px list with 300px cards, that gives 350px before the
                // new-project card and 650px after the last project.
                var offset = computeOffset(this@ProjectsListFragment)
                if (position == 0) {
                    offset -= itemWidth.toInt()
                }
                // generateLayoutParams converts the plain ViewGroup params into the layout
                // manager's RecyclerView.LayoutParams.
                viewHolder.spacerView.layoutParams =
                        layoutManager.generateLayoutParams(ViewGroup.LayoutParams(offset, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == projectType) {
                val inflater = activity!!.layoutInflater
                val v = inflater.inflate(R.layout.view_project_summary, parent, false)
                return ProjectViewHolder(v)
            } else if (viewType == newType) {
                val inflater = activity!!.layoutInflater
                val v = inflater.inflate(R.layout.view_project_new, parent, false)
                return NewProjectViewHolder(v)
            }

            // Padding type
            val v = View(parent.context)
            return SpacerViewHolder(v)
        }

        override fun onViewAttachedToWindow(viewHolder: RecyclerView.ViewHolder) {
            super.onViewAttachedToWindow(viewHolder)
            if (viewHolder is ProjectViewHolder) {
                // Reset again on attach, because a cached holder can be reattached without being
                // rebound.
                viewHolder.setSummaryScrolled(false, false)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Position 0 and the last position are the spacers, position 1 is the new-project
            // card, and every position between them is a project.
            if (position == 0 || position == itemCount - 1) {
                return paddingType
            } else if (position == 1) {
                return newType
            }
            return projectType
        }

        /**
         * These counts must agree with getItemViewType and with the offset of 2 used in
         * onBindViewHolder and currentPosition.
         */
        override fun getHeaderCount(): Int = 2 // padding, new

        override fun getFooterCount(): Int = 1 // padding
    }

    /**
     * View holder for the new project item.
     */
    private inner class NewProjectViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The returned promise is ignored; completion reaches the UI only through
            // onSnapFinished.
            snapToNewProject(true)
        }
    }

    private inner class ProjectItemAnimator : DefaultItemAnimator() {
        override fun onAddFinished(viewHolder: RecyclerView.ViewHolder) {
            super.onAddFinished(viewHolder)
            // Add and move animations shift cards without scroll events, so position and alpha are
            // refreshed here as well.
            listener?.onPositionChanged(currentPosition)
            updateItemAlphas()
        }

        override fun onMoveFinished(viewHolder: RecyclerView.ViewHolder) {
            super.onMoveFinished(viewHolder)
            listener?.onPositionChanged(currentPosition)
            updateItemAlphas()
        }
    }

    /**
     * View holder for a project summary card.
     */
    inner class ProjectViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        /**
         * Set on bind; the delete and click handlers read it when the event happens.
         */
        var project: Project? = null
        val summaryLabel: TextView
        val colorsView: ProjectColorsView
        private val deleteButton: Button
        private val scrollView: ScrollView

        init {
            summaryLabel = v.findViewById<TextView>(R.id.view_project_summary_label)
            colorsView = v.findViewById<ProjectColorsView>(R.id.view_project_summary_colors)
            deleteButton = v.findViewById<Button>(R.id.view_project_summary_delete)
            val card = v.findViewById<View>(R.id.view_project_summary_card)
            deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    deleteProject(project)
                }
            })
            scrollView = v.findViewById<ScrollView>(R.id.view_project_summary_scrollview)
            scrollView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    // On release, the summary settles at whichever end is nearer. For example,
                    // content 300px tall in a 200px view gives a maximum of 100, so a scrollY of
                    // 60 springs to 100 and 40 springs back to 0.
                    if (event!!.action == MotionEvent.ACTION_UP) {
                        val maxScrollY =
                                scrollView.getChildAt(0).height - scrollView.height
                        setSummaryScrolled(scrollView.scrollY >
                                maxScrollY * 0.5, true)
                    }

                    // A copy, shifted vertically by the delete button's height minus the scroll
                    // view's height, is dispatched to the delete button and then recycled, leaving
                    // the original event untouched.
                    val translatedEvent = MotionEvent.obtain(event)
                    translatedEvent.offsetLocation(
                            0.0f,
                            (deleteButton.height - scrollView.height).toFloat()
                    )
                    deleteButton.dispatchTouchEvent(translatedEvent)
                    translatedEvent.recycle()
                    // Returning false leaves the event for the ScrollView itself to scroll.
                    return false
                }
            })

            card.setOnClickListener(this)
        }

        fun setSummaryScrolled(scrolled: Boolean, animate: Boolean) {
            // Scrolled means the bottom: the child's height minus the viewport height.
            val targetY = if (scrolled) scrollView.getChildAt(0).getHeight() -
                    scrollView.height else 0
            if (animate) {
                // Springs SCROLL_Y toward the target with default spring settings.
                android.support.animation.SpringAnimation(scrollView,
                        android.support.animation.DynamicAnimation.SCROLL_Y, targetY.toFloat()).start()
            } else {
                scrollView.scrollTo(0, targetY)
            }
        }

        override fun onClick(view: View?) {
            project?.let {
                selectProject(it, true)
            }
        }

        /**
         * Only a selection with notify set goes through the click path, which snaps to this
         * project with animation.
         */
        fun setSelected(selected: Boolean, notify: Boolean) {
            itemView.isSelected = selected
            if (selected && notify) onClick(itemView)
        }
    }

    /**
     * Horizontal layout manager whose smooth scroll places the target item at scrollOffset
     */
    private class SmoothLayoutManager(private val context: Context) :
            LinearLayoutManager(context, HORIZONTAL, false) {
        /**
         * Left inset in pixels at which a card is centred; updateLayoutOffset keeps it in step
         * with the list width.
         */
        var scrollOffset = 0

        override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
            val smoothScroller = object : LinearSmoothScroller(context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // 90 / densityDpi milliseconds per pixel works out to about 90ms per inch of
                    // travel.
                    return 90.0f / displayMetrics.densityDpi
                }

                override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                    // SNAP_TO_START aligns the target's start with the list start. Adding
                    // scrollOffset then shifts it to the centred slot.
                    return super.calculateDxToMakeVisible(view, SNAP_TO_START) + scrollOffset
                }
            }
            smoothScroller.setTargetPosition(position)
            startSmoothScroll(smoothScroller)
        }
    }

    companion object {
        /**
         * Removes the record stored under the project type path and the project's key; a null
         * project or a null key does nothing, and no local list is changed here.
         */
        fun deleteProject(project: Project?) {
            if (project == null) {
                return
            }
            if (project.key == null) {
                return
            }
            val firebase = FirebaseRepository.instance.root()
            val projectsReference = firebase.child(Project.TYPE_NAME)
            val projectReference = projectsReference.child(project.key!!)

            projectReference.removeValue()
        }

        fun computeOffset(fragment: ProjectsListFragment): Int {
            // Repeats the 150dp conversion instead of reading itemWidth, so both must be changed
            // together.
            val resources = fragment.getResources()
            val itemWidthDp = 150
            val itemWidthPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    itemWidthDp.toFloat(), resources.displayMetrics)
            val recyclerView = fragment.recyclerView
            // Compute the amount of space to the left of an item
            // centered on the list
            return (recyclerView.width * 0.5f - itemWidthPx * 0.5f).toInt()
        }
    }
}
