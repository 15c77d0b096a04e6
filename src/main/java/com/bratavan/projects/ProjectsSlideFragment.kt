/*
 * Shows one full-screen page per project in a horizontal, snapping RecyclerView, with a side panel
 * that hosts a ProjectsListFragment able to drive the page position. Each PageHolder owns a
 * NavigationFragment wrapping a ProjectFragment; it is added as a child fragment when the page
 * attaches to the window and removed when it detaches. A delayed PageAttachTask then loads the
 * project, stores its key and ends the loading state. The navigation up action toggles the panel,
 * and the page under the RecyclerView centre is the only one with navigation enabled. The
 * panelOpen and loadingVisible flags make repeated state changes no-ops.
 */
package com.bratavan.projects

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.PagerSnapHelper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.bratavan.firebase.FirebaseListAdapter
import com.bratavan.firebase.FirebaseRepository
import com.bratavan.firebase.SortedSnapshotList
import com.bratavan.projects.model.Project
import com.bratavan.ui.NavTitleView
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.createTransition

/**
 * Acts as the list's PositionListener, so the panel can scroll the pages (onPositionChanged) and
 * close itself when a snap finishes (onSnapFinished).
 */
class ProjectsSlideFragment : Fragment(), ProjectsListFragment.PositionListener {
    private val tag = "ProjectsSlideFragment"

    /**
     * Created in onCreate, before onCreateView hands it to the RecyclerView.
     */
    private var adapter: ProjectsAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingHolder: ViewGroup
    private lateinit var projectsListContainer: ViewGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutManager: PanelLayoutManager
    /**
     * Preference key holding the project key of the last page whose PageAttachTask ran;
     * onDataLoaded reads it back to restore the selection.
     */
    private val activeProjectKey = "ActiveProject"

    /**
     * The page under the RecyclerView centre; only its NavigationFragment has navigation enabled.
     */
    private var activeHolder: PageHolder? = null
    /**
     * Mirrors the panel state so that setPanelOpen can skip calls that change nothing and avoid
     * restarting its animations.
     */
    private var panelOpen: Boolean = false
    /**
     * Starts true and also picks the PageAttachTask delay: 0 ms while loading, 500 ms afterwards.
     */
    private var loadingVisible: Boolean = true

    /**
     * Copied into each page's ProjectFragment when its PageHolder is constructed, so it must be
     * set before pages are created to reach them.
     */
    var onAddColor: ((project: Project) -> Boolean)? = null
    /**
     * Owned by this fragment; its items list is shared with the adapter, so the panel and the
     * pages show the same project order.
     */
    private val projectsController = ProjectsListFragment()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered first so that position and snap callbacks from the list arrive here.
        projectsController.listener = this

        adapter = ProjectsAdapter(projectsController.items)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_projects_slide, container, false)
        loadingHolder = view.findViewById(R.id.fragment_projects_slide_loading_holder)
        projectsListContainer = view.findViewById(R.id.fragment_projects_slide_projects_list)
        recyclerView = view.findViewById(R.id.fragment_projects_slide_recyclerview)
        progressBar = view.findViewById(R.id.fragment_projects_slide_progress)

        layoutManager = PanelLayoutManager(context)

        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setBackgroundColor(Color.TRANSPARENT)

        // The page under the centre of the list becomes the active one
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Probes the exact centre point and returns when no child is there, for example
                // between two pages during layout.
                val view = recyclerView.findChildViewUnder(
                    recyclerView.width * 0.5f,
                    recyclerView.height * 0.5f
                ) ?: return
                // A child that is not a PageHolder yields null, which deactivates the previous
                // page without activating another.
                val holder = recyclerView.getChildViewHolder(view) as? PageHolder
                setActiveHolder(holder)
            }
        })

        // Snaps to whole pages after a drag or fling, which only happens while PanelLayoutManager
        // allows scrolling.
        PagerSnapHelper().attachToRecyclerView(recyclerView)

        // Stays hidden until setPanelOpen(true) shows it.
        projectsListContainer.visibility = View.INVISIBLE

        // Hosts the projects list in the side panel container
        childFragmentManager.beginTransaction().add(R.id.fragment_projects_slide_projects_list, projectsController).commit()

        setLoadingState(true, false)

        // Fades the progress bar in from transparent over 400 ms.
        progressBar.alpha = 0f
        ObjectAnimator.ofFloat(progressBar, View.ALPHA, 1f)
            .apply {
                duration = 400
            }.start()

        return view
    }

    override fun onResume() {
        super.onResume()

        // Paired with stopListening in onPause, so the adapter only listens while this fragment is
        // resumed.
        adapter?.startListening()

        context?.let {
            // Looks up the platform status bar height by resource name and pads the loading holder
            // so its content starts below the status bar.
            val resourceId = it.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = it.resources.getDimensionPixelSize(resourceId)
            loadingHolder.setPadding(0, statusBarHeight, 0, 0)
        }
    }

    override fun onPause() {
        // Closes the panel before pausing, which also turns user scrolling off again.
        setPanelOpen(open = false)

        adapter?.stopListening()

        super.onPause()
    }

    private fun setPanelOpen(open: Boolean) {
        if (open == panelOpen) {
            return
        }

        panelOpen = open

        // Slides the pages aside with a spring while the panel is open
        val springAnim = android.support.animation.SpringAnimation(recyclerView, android.support.animation.DynamicAnimation.TRANSLATION_X, if (open) {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                200f,
                resources.displayMetrics
            )
        } else {
            0f
        }).apply {
            spring.setDampingRatio(0.8f)
            spring.setStiffness(400f)
        }
        springAnim.start()

        // Dims the pages to half opacity while the panel is open.
        val pagesFade = ObjectAnimator.ofFloat(recyclerView, View.ALPHA, if (open) 0.5f else 1f)
        pagesFade.duration = 200
        pagesFade.start()

        val projectsFade = ObjectAnimator.ofFloat(projectsController.view, View.ALPHA, if (open) 1f else 0f)
            .apply {
                duration = 300
            }

        // When opening, the container is shown before the fade-in so the fade can be seen. When
        // closing, it is hidden only once the fade-out ends, and each visible row is deselected
        // with notify false.
        if (open) {
            projectsListContainer.visibility = View.VISIBLE
        } else {
            projectsFade.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Walks only the rows currently laid out, so rows scrolled out of view keep
                    // their selection state.
                    for (i in 0 until projectsController.recyclerView.childCount) {
                        val holder = projectsController.recyclerView.getChildViewHolder(
                            projectsController.recyclerView.getChildAt(i)
                        ) as? ProjectsListFragment.ProjectViewHolder ?: continue
                        holder.setSelected(selected = false, notify = false)
                    }

                    projectsListContainer.visibility = View.INVISIBLE
                }
            })
        }
        projectsFade.start()

        // User swipes can scroll the pages only while the panel is open.
        layoutManager.slideEnabled = open
    }


    /**
     * Each holder keeps its own fragment pair and container for its whole life; rebinding only
     * swaps the project.
     */
    inner class PageHolder(private val
                           rootLayout: FrameLayout
    ) : RecyclerView.ViewHolder(rootLayout) {
        /**
         * Set on attach and cleared on detach; the adapter throws if either event arrives twice in
         * a row.
         */
        var attached: Boolean = false
        /**
         * The project from the last bind; PageAttachTask reads it once the page is attached.
         */
        var project: Project? = null

        val detailFragment = ProjectFragment()
        val navigationFragment = NavigationFragment.create(detailFragment, 0)
        private val touchOverlay = View(rootLayout.context)
        val fragmentContainer = FrameLayout(rootLayout.context)

        fun setFragmentActive(active: Boolean) {
            navigationFragment.navigationEnabled = active
        }

        init {
            // A generated id lets the fragment transaction find this page's container among the
            // other pages' containers.
            fragmentContainer.id = View.generateViewId()
            rootLayout.addView(fragmentContainer, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            // The detail fragment's listening is stopped by this host in onViewDetachedFromWindow.
            detailFragment.hostManagesListening = true
            detailFragment.onAddColor = onAddColor
            navigationFragment.navigationIcon = R.drawable.ic_projects
            // Up toggles the panel. Back only closes an open panel and consumes the event;
            // otherwise it returns false.
            navigationFragment.listener = object : NavigationFragment.NavigationListener {
                override fun onNavigateUp(navigation: NavigationFragment) {
                    setPanelOpen(!panelOpen)
                }

                override fun handleBack(navigation: NavigationFragment): Boolean {
                    if (panelOpen) {
                        setPanelOpen(false)
                        return true
                    }
                    return false
                }
            }
            // Stays disabled until setActiveHolder marks this page active.
            navigationFragment.navigationEnabled = false
            // Transparent overlay that closes the open panel on touch
            touchOverlay.setBackgroundColor(Color.TRANSPARENT)
            // Consumes a touch only while the panel is open, closing it; otherwise it returns
            // false so the touch reaches the page beneath.
            touchOverlay.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (panelOpen) {
                        setPanelOpen(false)
                        return true
                    }
                    return false
                }
            })

            // Added after fragmentContainer, so it lies on top and sees touches first.
            rootLayout.addView(touchOverlay, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }


        /**
         * Runs after a delay. It rechecks attached and the context because the page may detach, or
         * this fragment lose its context, in the meantime. A page with no project stores an empty
         * key.
         */
        inner class PageAttachTask : Runnable {
            override fun run() {
                val ctx = this@ProjectsSlideFragment.context
                if (attached && ctx != null) {
                    ProjectPreferences.getPreferences(ctx).edit()
                        .putString(activeProjectKey, project?.key ?: "").apply()

                    detailFragment.setProject(project)
                    detailFragment.reload()

                    // Only the first page to finish attaching ends the loading state, with the
                    // animated logo transition.
                    if (loadingVisible) {
                        setLoadingState(false, true)
                    }
                }
            }
        }
    }

    inner class ProjectsAdapter : FirebaseListAdapter<Project> {
        constructor(items: SortedSnapshotList<Project>) : super(items)

        /**
         * With no projects, asks the list to snap to a new project. Mock mode returns before any
         * saved selection is restored.
         */
        override fun onDataLoaded() {
            if (items.items.isEmpty()) {
                projectsController.snapToNewProject(false)
            }

            if (FirebaseRepository.isMockMode()) {
                return
            }

            // Restores the project that was active last time
            val ctx = this@ProjectsSlideFragment.context!!
            val savedProjectKey = ProjectPreferences.getPreferences(ctx).getString(activeProjectKey, "")
            if (!savedProjectKey.isNullOrEmpty()) {
                // A saved key that no longer matches any loaded project selects nothing.
                val activeProject = items.items.firstOrNull { it.key == savedProjectKey }
                activeProject?.let {
                    projectsController.selectProject(activeProject, false)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Each page fills the RecyclerView, so one snap step moves exactly one page.
            val holder = FrameLayout(parent.context)
            holder.layoutParams = (ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            holder.setBackgroundColor(Color.TRANSPARENT)
            return PageHolder(holder)
        }

        override fun onViewAttachedToWindow(rawHolder: RecyclerView.ViewHolder) {
            val holder = rawHolder as PageHolder
            if (!holder.attached) {
                // commitNow creates the fragment synchronously, before attached is set and the
                // task is posted.
                this@ProjectsSlideFragment.childFragmentManager.beginTransaction().add(holder.fragmentContainer.id, holder.navigationFragment).commitNow()
                holder.attached = true

                // While loading, the first page loads at once; later pages wait 500 ms, so pages
                // passing quickly by are detached before the task runs and skip loading.
                mainHandler.postDelayed(holder.PageAttachTask(), if (loadingVisible) {
                    0
                } else {
                    500
                })
            } else {
                throw Exception("already attached")
            }
        }

        /**
         * Passes the project to the detail fragment only when the page is attached; otherwise
         * PageAttachTask applies holder.project later.
         */
        override fun onBindViewHolder(x: RecyclerView.ViewHolder, position: Int) {
            val holder = x as PageHolder
            val project = items.items[position]
            holder.project = project
            if (holder.attached) {
                holder.detailFragment.setProject(project)
            }
        }

        override fun onViewDetachedFromWindow(rawHolder: RecyclerView.ViewHolder) {
            val holder = rawHolder as PageHolder
            holder.let {
                if (holder.attached) {
                    holder.attached = false

                    // The child fragment is removed only while this fragment is added and not
                    // being removed.
                    if (this@ProjectsSlideFragment.isAdded && !this@ProjectsSlideFragment.isRemoving) {
                        this@ProjectsSlideFragment.childFragmentManager.beginTransaction().remove(holder.navigationFragment).commitNow()
                    }
                    // Stops listening and clears the project even when the fragment removal above
                    // is skipped.
                    it.detailFragment.stopListening()
                    it.detailFragment.setProject(null)
                } else {
                    throw Exception("not attached")
                }
            }
        }
    }

    /**
     * Returns early when the state is unchanged. The animated path expects a page under the
     * centre, and the double bang throws if there is none.
     */
    private fun setLoadingState(loadingVisible: Boolean, animated: Boolean) {
        if (this.loadingVisible == loadingVisible) {
            return
        }

        this.loadingVisible = loadingVisible

        if (animated) {
            val activeView = recyclerView.findChildViewUnder(
                recyclerView.width * 0.5f,
                recyclerView.height * 0.5f
            )!!
            val fromLogo = loadingHolder.findViewById<ImageView>(R.id.fragment_projects_slide_logo)
            val toLogo = activeView.findViewById<ImageView>(NavTitleView.ID_LOGO)

            // Moves the loading logo onto the logo of the active page
            createTransition(fromLogo, toLogo, PathInterpolator(0.77f, 0f, 0.175f, 1f)).apply {
                duration = 600
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator?) {
                        // The loading holder's visibility changes only when the logo transition
                        // ends, so the transition stays visible.
                        loadingHolder.visibility = if (loadingVisible) View.VISIBLE else View.GONE
                    }
                })
                startDelay = 100
                start()
            }

            // Restarts the pages from transparent and fades them in over 600 ms, after the same
            // 100 ms delay as the logo.
            recyclerView.alpha = 0f
            ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 1f).apply {
                duration = 600
                interpolator = PathInterpolator(0.55f, 0.085f, 0.68f, 0.53f)
                startDelay = 100
                start()
            }

            ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0f).apply {
                duration = 600
                startDelay = 100
                start()
            }

            // Made visible straight away so the delayed fade-in above can be seen.
            recyclerView.visibility = if (!loadingVisible) View.VISIBLE else View.INVISIBLE
        } else {
            loadingHolder.visibility = if (loadingVisible) View.VISIBLE else View.GONE
            recyclerView.visibility = if (!loadingVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setActiveHolder(holder: PageHolder?) {
        // Swapping in the same holder does nothing; otherwise the old page is disabled before the
        // new one is enabled.
        if (holder != activeHolder) {
            activeHolder?.setFragmentActive(false)
            activeHolder = holder
            holder?.setFragmentActive(true)
        }
    }

    override fun onPositionChanged(y: Float) {
        // Skipped before layout, when a width of 0 would make every offset 0.
        if (recyclerView.width > 0) {
            // The integer part of y is the page and the fraction is how far to shift toward the
            // next one: y = 2.25 at a width of 1080 gives page 2 with offset -270, so a quarter of
            // page 3 shows.
            val position = y.toInt()
            val fraction = y - position
            val offset = (-recyclerView.width * fraction).toInt()
            layoutManager.scrollToPositionWithOffset(position, offset)
        }
    }

    /**
     * The panel closes whenever the list finishes snapping to a project.
     */
    override fun onSnapFinished() {
        setPanelOpen(false)
    }

    /**
     * A horizontal, non-reversed layout. While canScrollHorizontally is false, user drags do not
     * scroll, but scrollToPositionWithOffset still places pages.
     */
    class PanelLayoutManager(context: Context?) : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
        public var slideEnabled = false

        override fun canScrollHorizontally(): Boolean {
            return slideEnabled
        }
    }
}
