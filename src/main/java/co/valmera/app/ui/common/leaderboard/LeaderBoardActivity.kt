/*
 * Shows test leaderboards as LeaderboardFragment tabs in a ViewPager, where the PARAM_TYPE extra
 * picks between a single batch tab, a single course tab or a batch-plus-institute pair. onCreate
 * reads the extras into fields before setupViews, because setupTabs builds the fragments from
 * them. A shared-preference flag sets the share button's style and decides whether it shares a
 * bitmap or the fragment's sharing content. Fragments report back through onPaginationUpdate to
 * show or hide the button. Tab changes and share clicks are sent to the analytics trackers, with
 * any exception logged rather than thrown.
 */
package co.valmera.app.ui.common.leaderboard

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.analytics.AnalyticsTracker
import co.valmera.app.data.analytics.BatchEventTracker
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.leaderboard.LeaderboardFragment
import co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter
import co.valmera.app.ui.common.utils.hide
import co.valmera.app.ui.common.utils.show
import co.valmera.app.ui.common.utils.toBoolean
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ShareUtils
import kotlinx.android.synthetic.main.activity_leader_board.*

class LeaderBoardActivity : BaseActivity(), LeaderboardFragment.ParentCallback {
    // With shouldCheckTab, the request only takes effect while the first tab is showing, which is
    // the BATCH tab in every layout built here. Without it, the button follows shouldActivate
    // directly.
    override fun onPaginationUpdate(shouldActivate: Boolean, shouldCheckTab: Boolean) {
        if (shouldCheckTab) {
            if (view_pager_leaderboard.currentItem == 0) {
                setShareButtonVisible(shouldActivate)
            }
        } else {
            setShareButtonVisible(shouldActivate)
        }
    }

    // This stays null unless PARAM_CONTENT_ID was passed. In that case the subjective layout adds
    // no tab at all, while a passed value of -1 is routed to handleError.
    private var contentId: Int? = null
    private var courseId: Int = -1
    // If PARAM_TYPE is present but holds null, type becomes "", which matches no branch in
    // setupTabs and leaves the pager empty.
    private var type: String = TYPE_BOTH

    private var isSubjective = false
    private var testId = -1
    private var batchTestId = -1
    private var limit = -1

    private val currentFragment: Fragment?
        get() {

            // This is null until setupTabs assigns the adapter. After that it returns whatever the
            // adapter gives for the page currently shown.
            if (view_pager_leaderboard.adapter == null) return null
            return (view_pager_leaderboard.adapter as CourseTabsAdapter).getItem(view_pager_leaderboard.currentItem)

        }

    private fun getLimit() = limit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leader_board)
        if (intent.hasExtra(PARAM_TYPE)) {
            type = intent.getStringExtra(PARAM_TYPE) ?: ""
        }

        if (intent.hasExtra(IS_SUBJECTIVE_TEST)) {
            isSubjective = intent.getBooleanExtra(IS_SUBJECTIVE_TEST, isSubjective)
        }

        if (intent.hasExtra(PARAM_COURSE_ID)) {
            courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
        }

        if (intent.hasExtra(PARAM_CONTENT_ID)) {
            contentId = intent.getIntExtra(PARAM_CONTENT_ID, -1)
        }
        setupViews()
    }

    /**
     * Handles toggle on share button on the basis of the fragment currently active
     *
     * @param show if true then show the button otherwise hide
     */
    private fun setShareButtonVisible(show: Boolean) {
        if (show)
            clShareWhatsappButton.show()
        else
            clShareWhatsappButton.hide()
    }

    private fun setupViews() {
        setupToolbar()
        val viewPager = findViewById<ViewPager>(R.id.view_pager_leaderboard)
        setupTabs(viewPager)
        // The style is read once here, and the click listener re-reads the same preference.
        // Changing the flag while the screen is open can therefore switch the share behaviour but
        // not the button's look.
        if (isGenericShare()) {
            llShareWhatsAppButton.background = ContextCompat.getDrawable(this, R.drawable.bg_btn_primary)
            ivShare.setImageResource(R.drawable.ic_share_white)
            tv_share_whatsapp.text = getString(R.string.share)
        } else {
            llShareWhatsAppButton.background = ContextCompat.getDrawable(this, R.drawable.bg_btn_share_whatsapp)
            ivShare.setImageResource(R.drawable.ic_whatsapp_outline_iv)
            tv_share_whatsapp.text = getString(R.string.share_on_whatsapp)
        }

        llShareWhatsAppButton.setOnClickListener {
            // Only a LeaderboardFragment can be shared, and clicks before the adapter exists do
            // nothing.
            currentFragment?.let { fragment ->
                if (fragment is LeaderboardFragment) {
                    if (isGenericShare()) {
                        val sharingContent = fragment.getSharingContent()
                        ShareUtils.shareBitmap(sharingContent.bitmap, this, sharingContent.shareText)
                    } else {
                        ShareUtils.shareSharingContent(this, fragment.getSharingContent())
                    }

                    // viewType is mapped to an analytics source by trackShareEvent.
                    trackShareEvent("Share test leaderboard click", fragment.viewType)
                }
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            title = getString(R.string.leaderboard)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupTabs(viewPager: ViewPager) {
        val adapter = CourseTabsAdapter(supportFragmentManager)
        // limit is read here and only used by the batch-only and subjective fragments. The
        // TYPE_BOTH fragments are created without it.
        limit = intent.getIntExtra(PARAM_LIMIT, -1)

        when (type) {
            TYPE_BATCH_ONLY -> {
                tab_layout_leaderboard.visibility = View.GONE
                testId = intent.getIntExtra(PARAM_TEST_ID, -1)
                batchTestId = intent.getIntExtra(PARAM_BATCH_TEST_ID, -1)
                // Missing test ids arrive as -1 and are passed through to the fragment unchanged.
                val batchFragment = LeaderboardFragment.newInstanceWithLimit(getLimit(), "BATCH", testId, batchTestId)
                adapter.addFragment(batchFragment, "BATCH")
            }

            TYPE_SUBJECTIVE -> {
                tab_layout_leaderboard.visibility = View.GONE
                val contentIdValue = contentId
                if (contentIdValue != null) {
                    // -1 is the default from getIntExtra, so a PARAM_CONTENT_ID extra of the wrong
                    // type also lands here.
                    if (contentIdValue == -1) {
                        handleError(null)
                    } else {
                        val subjectiveFragment = LeaderboardFragment.newInstanceForCourse(getLimit(), contentIdValue, courseId, "COURSE")
                        adapter.addFragment(subjectiveFragment, "COURSE")
                    }
                }
            }

            // Tab order matters here. BATCH is position 0, which onPaginationUpdate checks, and
            // INSTITUTE is position 1, which onPageSelected tracks.
            TYPE_BOTH -> {
                tab_layout_leaderboard.visibility = View.VISIBLE
                testId = intent.getIntExtra(PARAM_TEST_ID, -1)
                batchTestId = intent.getIntExtra(PARAM_BATCH_TEST_ID, -1)
                val batchFragment = LeaderboardFragment.newInstanceWithBatchTest("BATCH", testId, batchTestId)
                adapter.addFragment(batchFragment, "BATCH")

                val instituteFragment = LeaderboardFragment.newInstanceForTest("INSTITUTE", testId)
                adapter.addFragment(instituteFragment, "INSTITUTE")
            }
        }

        viewPager.adapter = adapter
        // setupWithViewPager is called in every layout, including those whose tab strip was hidden
        // above.
        tab_layout_leaderboard.setupWithViewPager(viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                try {
                    // Only TYPE_BOTH has a second page, so this event fires only when the
                    // INSTITUTE tab is selected.
                    if (position == 1) {
                        val h = java.util.HashMap<String, Any>()
                        h["ACTION"] = "Online test institute rank tab click"
                        BatchEventTracker.Tracker.track(h, this@LeaderBoardActivity)
                    }
                    currentFragment?.let { fragment ->
                        if (fragment is LeaderboardFragment)
                            // The newly selected fragment is told its load state is false.
                            fragment.onLoadStateChanged(false)
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })


    }

    // A missing key defaults to 0 before the toBoolean conversion.
    private fun isGenericShare() = getSharedPreferences("valmera_pref_app", Context.MODE_PRIVATE).getInt("PREF_KEY_IS_GENERIC_SHARE", 0).toBoolean()

    private fun trackShareEvent(action: String, source: String?) {
        try {
            val h = HashMap<String, Any>()
            h["ACTION"] = action
            // For example, a fragment viewType of "BATCH" is sent as "Batch Test Rank", while null
            // or any unlisted value is sent as an empty string.
            val toSend = when (source) {
                "INSTITUTE" -> "Institute Rank"
                "BATCH" -> "Batch Test Rank"
                else -> ""
            }
            h["source"] = toSend
            AnalyticsTracker.trackEvent(h, this)

        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    companion object {
        const val PARAM_TYPE = "PARAM_TYPE"
        const val IS_SUBJECTIVE_TEST = "IS_SUBJECTIVE_TEST"
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        const val PARAM_CONTENT_ID = "PARAM_CONTENT_ID"
        const val PARAM_LIMIT = "PARAM_LIMIT"
        const val PARAM_TEST_ID = "PARAM_TEST_ID"
        const val PARAM_BATCH_TEST_ID = "PARAM_BATCH_TEST_ID"
        const val TYPE_BOTH = "TYPE_BOTH"
        const val TYPE_BATCH_ONLY = "TYPE_BATCH_ONLY"
        const val TYPE_SUBJECTIVE = "TYPE_SUBJECTIVE"
    }
}
