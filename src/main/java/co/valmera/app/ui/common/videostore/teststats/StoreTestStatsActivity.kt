/*
 * Shows a student's result report for one test and lets them reattempt it. createIntent packs a
 * ContentBaseModel's fields into extras. onCreate checks the required extras, hides attempt panels
 * for subjective tests, attaches the injected presenter, wires the toolbar and attempt button,
 * then asks the presenter to fetch stats. showTestStats takes a StudentTestStatsv2 and, depending
 * on isSubjective and the remaining-attempt count, fills either the subjective result panel or the
 * first and latest attempt cards plus a rank-change indicator. Attempts launch with request codes
 * 511 or 512, and onActivityResult closes the screen with RESULT_OK when either returns.
 */
package co.valmera.app.ui.common.videostore.teststats

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.student.StudentTestStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.Label
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import com.google.android.material.button.MaterialButton
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.videostore.teststats.MvpPresenter
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsView
import co.valmera.app.ui.tests.sections.TestSectionsAdapter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.StringUtils
import java.util.Locale
import javax.inject.Inject

/**
 * Implements SectionClickListener only so it can pass itself to TestSectionsAdapter in
 * bindFirstAttempt; the section click callback does nothing.
 */
class StoreTestStatsActivity : BaseActivity(), StoreTestStatsView, TestSectionsAdapter.SectionClickListener {

    /**
     * Set by getActivityComponent().inject in attachPresenter; touching it before that throws
     * UninitializedPropertyAccessException, which is why onDestroy checks isInitialized when
     * onCreate finishes early.
     */
    @Inject
    lateinit var presenter: MvpPresenter<StoreTestStatsView>
    /**
     * Chooses the layout path: when true the latest-attempt card stays hidden, the first attempt
     * goes to bindSubjectiveResult and the attempt button is hidden.
     */
    private var isSubjective: Boolean = false
    /**
     * courseId and contentId are kept only to forward to LeaderBoardActivity from the subjective
     * result panel.
     */
    private var courseId: Int? = null
    private var contentId: Int? = null
    private var batchTestId: String? = null

    /**
     * Replaced in initViews with the PARAM_IS_TEST_NATIVE extra; its isTrue() result picks
     * InstructionsActivity over CMSWebviewActivity when the attempt button is pressed.
     */
    private var testNativeType: Int? = -1
    /**
     * cmsAct is forwarded to InstructionsActivity and cmsUrl to CMSWebviewActivity; both may be
     * null if the extras were absent.
     */
    private var cmsAct: String? = null
    private var cmsUrl: String? = null

    companion object {
        /**
         * The extra keys must match the ones read in onCreate, initViews, showTestStats and
         * bindSubjectiveResult. A null isTestNative is stored as -1. An emblem that is not
         * Parcelable becomes a null extra, so the pre-evaluation panel falls back to its default
         * strings.
         */
        fun createIntent(context: Context, contentBaseModel: ContentBaseModel) = Intent(context, StoreTestStatsActivity::class.java)
                .putExtra("PARAM_COURSE_ID", contentBaseModel.courseId)
                .putExtra("PARAM_BATCH_TEST_ID", contentBaseModel.testId)
                .putExtra("PARAM_CONTENT_ID", contentBaseModel.id)
                .putExtra("PARAM_TEST_NAME", contentBaseModel.name)
                .putExtra("PARAM_NO_OF_ATTEMPTS", contentBaseModel.numberOfAttemptsRemaining)
                .putExtra("IS_SUBJECTIVE_TEST", contentBaseModel.typeOfTest.isTrue())
                .putExtra("PARAM_EMBLEM", contentBaseModel.emblem as? Parcelable)
                .putExtra("PARAM_IS_TEST_NATIVE", contentBaseModel.isTestNative ?: -1)
                .putExtra("PARAM_CMS_ACT", contentBaseModel.cmsAccessToken)
                .putExtra("PARAM_CMS_URL", contentBaseModel.testUrl)

    }

    override fun onSectionsClick() {
        //nhi to kch nhi
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_test_stats)

        // All four extras are required by the calls below. A missing one, or a null batch test
        // id, shows an error and closes the screen.
        if (!intent.hasExtra("PARAM_COURSE_ID") || intent.getStringExtra("PARAM_BATCH_TEST_ID") == null || !intent.hasExtra("PARAM_CONTENT_ID") || !intent.hasExtra("PARAM_NO_OF_ATTEMPTS")) {
            showToast(R.string.error_loading_try_again)
            finish()
            return
        }
        // hasExtra guarantees the key exists, but getIntExtra still returns -1 if the value was
        // stored as a non-Int type.
        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        contentId = intent.getIntExtra("PARAM_CONTENT_ID", -1)
        batchTestId = intent.getStringExtra("PARAM_BATCH_TEST_ID")
        // A missing IS_SUBJECTIVE_TEST extra means the test is treated as objective.
        isSubjective = intent.hasExtra("IS_SUBJECTIVE_TEST") && intent.getBooleanExtra("IS_SUBJECTIVE_TEST", false)

        // These panels are hidden before any data arrives, so an objective-only card never shows
        // for a subjective test.
        if (isSubjective) {
            findViewById<LinearLayout>(R.id.llAttemptsLeft).visibility = View.GONE
            findViewById<CardView>(R.id.cv_sections).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_oc_firstAttempt).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_oc_latestAttempt).visibility = View.GONE
        }
        AppConstants.logEvent(this,"View report click OB")
        // Order matters: attachPresenter injects the presenter, which fetchTestStats below and the
        // attempt button listener set in initViews both need.
        attachPresenter()
        initViews()
        // batchTestId is non-null here because the guard above returns when the
        // PARAM_BATCH_TEST_ID string is null.
        presenter.fetchTestStats(intent.getIntExtra("PARAM_COURSE_ID", -1), batchTestId!!, intent.getIntExtra("PARAM_CONTENT_ID", -1))
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the back arrow enabled in setupToolbar; it behaves like the system back
        // button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Fills the first-attempt card; a null stats leaves the card untouched. Marks use two decimals
     * in the default locale, so scoredMarks 42.5 and maxMarks 60 display as "42.50" and " /60.00".
     * Null scoredMarks is treated as absent: the absent text is shown, max marks are hidden and
     * the grade becomes "-".
     */
    fun bindFirstAttempt(stats: StudentTestStats?) {
        stats ?: return
        findViewById<LinearLayout>(R.id.ll_oc_firstAttempt).visibility = View.VISIBLE
        if (stats.scoredMarks == null) {
            findViewById<TextView>(R.id.tv_scored_marks).text = getString(R.string.absent)
            findViewById<TextView>(R.id.tv_max_marks).visibility = View.GONE
            findViewById<TextView>(R.id.tv_obtained_grade).text = "-"
        } else {
            findViewById<TextView>(R.id.tv_scored_marks).text = String.format(Locale.getDefault(), "%.2f", stats.scoredMarks)
            findViewById<TextView>(R.id.tv_max_marks).text = String.format(Locale.getDefault(), " /%.2f", stats.maxMarks)
            // A null grade leaves whatever text the layout already holds.
            stats.studentObtainedGrade?.let {
                findViewById<TextView>(R.id.tv_obtained_grade).text = it.uppercase(Locale.getDefault())
            }
        }

        // Average marks share the same maxMarks denominator; when there is no average the
        // denominator view is hidden.
        if (stats.avgMarks != null) {
            findViewById<TextView>(R.id.tv_average_marks).text = String.format(Locale.getDefault(), "%.2f", stats.avgMarks)
            findViewById<TextView>(R.id.tv_average_max_marks).text = String.format(Locale.getDefault(), " /%.2f", stats.maxMarks)
        } else {
            findViewById<TextView>(R.id.tv_average_marks).text = "-"
            findViewById<TextView>(R.id.tv_average_max_marks).visibility = View.GONE
        }

        // Time strings are shown as given; a null value keeps the layout's text.
        if (stats.studentTimeTaken != null)
            findViewById<TextView>(R.id.tv_time_taken).text = stats.studentTimeTaken
        if (stats.avgTimeTaken != null)
            findViewById<TextView>(R.id.tv_avg_time_taken).text = stats.avgTimeTaken

        // The button is hidden when solutionUrl is null or empty, but the click listener below is
        // attached in both cases.
        if (TextUtils.isEmpty(stats.solutionUrl))
            findViewById<Button>(R.id.btn_view_sol).visibility = View.GONE
        else
            findViewById<Button>(R.id.btn_view_sol).visibility = View.VISIBLE

        findViewById<Button>(R.id.btn_view_sol).setOnClickListener {
            openCmsUrl(stats.solutionUrl)
        }

        // The sections card appears only for a non-empty list, and the adapter gets this activity
        // as its click listener.
        if (!stats.sectionsList.isNullOrEmpty() && stats.sectionsList.size > 0) {
            findViewById<CardView>(R.id.cv_sections).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_sections).adapter = TestSectionsAdapter(this, stats.sectionsList, false, true, this)
        } else {
            findViewById<CardView>(R.id.cv_sections).visibility = View.GONE
        }

        // A rank of 0 is treated as no rank: the rank row is hidden and the value is set to "-".
        if (stats.rank!=0){
            findViewById<LinearLayout>(R.id.ll_your_rank_first).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_obtained_rank).text = stats.rank.toString()
        }else{
            findViewById<LinearLayout>(R.id.ll_your_rank_first).visibility = View.GONE
            findViewById<TextView>(R.id.tv_obtained_rank).text = "-"
        }
    }

    /**
     * Same rules as bindFirstAttempt, applied to the latest-attempt views, without average marks,
     * average time or sections.
     */
    fun bindLatestAttempt(stats: StudentTestStats?) {
        stats ?: return
        findViewById<LinearLayout>(R.id.ll_oc_latestAttempt).visibility = View.VISIBLE
        if (stats.scoredMarks == null) {
            findViewById<TextView>(R.id.tv_scored_marks_latest).text = getString(R.string.absent)
            findViewById<TextView>(R.id.tv_max_marks_latest).visibility = View.GONE
            findViewById<TextView>(R.id.tv_obtained_grade_latest).text = "-"
        } else {
            findViewById<TextView>(R.id.tv_scored_marks_latest).text = String.format(Locale.getDefault(), "%.2f", stats.scoredMarks)
            findViewById<TextView>(R.id.tv_max_marks_latest).text = String.format(Locale.getDefault(), " /%.2f", stats.maxMarks)
            stats.studentObtainedGrade?.let {
                findViewById<TextView>(R.id.tv_obtained_grade_latest).text = it.uppercase(Locale.getDefault())
            }
        }
        if (stats.studentTimeTaken != null)
            findViewById<TextView>(R.id.tv_time_taken_latest).text = stats.studentTimeTaken
        if (TextUtils.isEmpty(stats.solutionUrl))
            findViewById<Button>(R.id.btn_view_sol_latest).visibility = View.GONE
        else
            findViewById<Button>(R.id.btn_view_sol_latest).visibility = View.VISIBLE

        findViewById<Button>(R.id.btn_view_sol_latest).setOnClickListener {
            openCmsUrl(stats.solutionUrl)
        }

        // Rank 0 again means no rank for the latest attempt.
        if (stats.rank!=0){
            findViewById<LinearLayout>(R.id.ll_last_attempt_tv_rank_label_latest).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_obtained_rank_latest).text = stats.rank.toString()
        }
        else{
            findViewById<LinearLayout>(R.id.ll_last_attempt_tv_rank_label_latest).visibility = View.GONE
            findViewById<TextView>(R.id.tv_obtained_rank_latest).text = "-"
        }
    }

    /**
     * Codes 511 and 512 are the attempt launches from initViews. Either one, with any resultCode,
     * returns RESULT_OK to this screen's caller and closes it. Any other code only sets
     * RESULT_CANCELED and the screen stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println(requestCode)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 511 || requestCode == 512) {
            setResult(Activity.RESULT_OK)
            finish()
        } else
            setResult(Activity.RESULT_CANCELED)
    }

    /**
     * isEvaluated switches between the pre-evaluation panel (submission notice) and the
     * post-evaluation panel (scores, rank, answer sheet, leaderboard).
     */
    fun bindSubjectiveResult(stats: StudentTestStats?) {
        stats ?: return

        findViewById<View>(R.id.ll_subjective_test_pre_eval).visibility = (!stats.isEvaluated).toVisibility()
        findViewById<View>(R.id.ll_subjective_test_post_eval).visibility = stats.isEvaluated.toVisibility()

        if (stats.isEvaluated) {
            if (stats.scoredMarks == null) {
                findViewById<TextView>(R.id.tvScoreValue).text = getString(R.string.absent)
                findViewById<TextView>(R.id.tvScoreMaxValue).visibility = View.GONE
                findViewById<TextView>(R.id.tvYourGradeValue).text = "-"
            } else {
                findViewById<TextView>(R.id.tvScoreValue).text = String.format(Locale.getDefault(), "%.2f", stats.scoredMarks)
                findViewById<TextView>(R.id.tvScoreMaxValue).text = String.format(Locale.getDefault(), " /%.2f", stats.maxMarks)
                stats.studentObtainedGrade?.let {
                    findViewById<TextView>(R.id.tvYourGradeValue).text = it.uppercase(Locale.getDefault())
                }
            }

            // Highest score uses the same two-decimal format, with maxMarks as its denominator.
            if (stats.maxScoredMarks == null) {
                findViewById<TextView>(R.id.tvHighestScoreMaxValue).visibility = View.GONE
                findViewById<TextView>(R.id.tvHighestScoreValue).text = "-"
            } else {
                findViewById<TextView>(R.id.tvHighestScoreValue).text = String.format(Locale.getDefault(), "%.2f", stats.maxScoredMarks)
                findViewById<TextView>(R.id.tvHighestScoreMaxValue).text = String.format(Locale.getDefault(), "/%.2f", stats.maxMarks)
            }

            // The whole rank group is hidden when rank is 0, matching the objective cards.
            findViewById<Group>(R.id.rankViewsGroup).visibility = (stats.rank != 0).toVisibility()

            findViewById<Button>(R.id.btnViewAnswerSheet).setOnClickListener {
                openCmsUrl(stats.solutionUrl)
            }

            // The leaderboard gets the course and content ids stored in onCreate, tagged as a
            // subjective test.
            findViewById<MaterialButton>(R.id.btnViewLeaderBoard).setOnClickListener {
                startActivity(Intent(this, LeaderBoardActivity::class.java)
                        .putExtra("PARAM_TYPE", "TYPE_SUBJECTIVE")
                        .putExtra("IS_SUBJECTIVE_TEST", isSubjective)
                        .putExtra("PARAM_COURSE_ID", courseId)
                        .putExtra("PARAM_CONTENT_ID", contentId)
                )
            }
        } else {
            // The emblem is optional. Each of its null fields falls back to a string resource
            // below.
            val emblem: Label? = intent.getParcelableExtra("PARAM_EMBLEM")

            // The icon is loaded only for a valid URL; otherwise the layout's default image stays.
            if (emblem != null && URLUtil.isValidUrl(emblem.iconUrl))
                ImageLoader.loadImage(findViewById<ImageView>(R.id.ivPreEvalIcon), emblem.iconUrl)
            findViewById<TextView>(R.id.tvPreEvalHeader).text = emblem?.header ?: getString(R.string.answers_submitted)
            findViewById<TextView>(R.id.tvPreEvalSubHeading).text = emblem?.subHeader
                    ?: getString(R.string.your_answers_for_this_test_have_been_submitted_successfully)
            // Without an emblem sub-text, the submission time is inserted into the
            // submitted_on_date template.
            findViewById<TextView>(R.id.tvSubmitTime).text = emblem?.subText ?: getString(R.string.submitted_on_date, stats.submissionTime)
        }
    }

    /**
     * Injection must happen before onAttach, since onAttach is called on the injected presenter.
     */
    fun attachPresenter() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * The toolbar icon is set before it becomes the support action bar. setSupportActionBar makes
     * supportActionBar non-null for the two calls after it, and the title comes from the
     * PARAM_TEST_NAME extra.
     */
    fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(intent.getStringExtra("PARAM_TEST_NAME"))
    }

    fun initViews() {

        setupToolbar()
        // These extras are copied into fields now so the click listener below reads them when the
        // button is pressed.
        testNativeType=intent.getIntExtra("PARAM_IS_TEST_NATIVE",-1)
        cmsAct = intent.getStringExtra("PARAM_CMS_ACT")
        cmsUrl = intent.getStringExtra("PARAM_CMS_URL")
        // The attempt is launched for a result so that onActivityResult can close this report when
        // it returns (511 for instructions, 512 for the web view).
        findViewById<Button>(R.id.bt_oc_attempt).setOnClickListener {
            if (presenter.isTrackingEnabled()) {
                AppConstants.logEvent(this, "Test attempted OB")
            }
            if (testNativeType.isTrue()){
                startActivityForResult(Intent(this, InstructionsActivity::class.java)
                .putExtra("PARAM_TEST_ID", batchTestId)
                .putExtra("PARAM_CMS_ACT", cmsAct), 511)
            }else{
                startActivityForResult(Intent(this, CMSWebviewActivity::class.java)
                        .putExtra("PARAM_CMS_URL", cmsUrl), 512)
            }
        }
    }

    /**
     * Renders the fetched stats. The result label first follows whether the text is empty; for
     * subjective tests it is then re-set to show only while the first attempt exists and is not
     * yet evaluated.
     */
    override fun showTestStats(studentTestStats: StudentTestStatsv2) {
        findViewById<TextView>(R.id.tv_oc_test_name).text = intent.getStringExtra("PARAM_TEST_NAME")
        if (StringUtils.isTextNotEmpty(studentTestStats.resultLabel)) {
            findViewById<TextView>(R.id.tv_label_result).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_label_result).text = studentTestStats.resultLabel
        } else
            findViewById<TextView>(R.id.tv_label_result).visibility = View.GONE

        // For objective tests: -1 shows the reattempt button with no count, 0 hides both the
        // button and the count row, and any other value shows both, for example 2 in the
        // you_have_more_attemots_left template.
        val noOfAttempts = intent.getIntExtra("PARAM_NO_OF_ATTEMPTS", -1)
        if (isSubjective) {
            findViewById<TextView>(R.id.tv_label_result).text = studentTestStats.resultLabel
            val firstAttempt = studentTestStats.firstAttempt
            findViewById<TextView>(R.id.tv_label_result).visibility = (firstAttempt != null && !firstAttempt.isEvaluated).toVisibility()
            findViewById<Button>(R.id.bt_oc_attempt).visibility = View.GONE
        } else {
            when (noOfAttempts) {
                -1 -> {
                    findViewById<LinearLayout>(R.id.llAttemptsLeft).visibility = View.GONE
                    findViewById<Button>(R.id.bt_oc_attempt).visibility = View.VISIBLE
                    findViewById<Button>(R.id.bt_oc_attempt).text = getString(R.string.label_reattempt_test)
                }
                0 -> {
                    findViewById<Button>(R.id.bt_oc_attempt).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llAttemptsLeft).visibility = View.GONE
                }
                else -> {
                    findViewById<LinearLayout>(R.id.llAttemptsLeft).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvReattemptsLeft).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvReattemptsLeft).text = String.format(Locale.getDefault(), getString(R.string.you_have_more_attemots_left), noOfAttempts)
                    findViewById<Button>(R.id.bt_oc_attempt).visibility = View.VISIBLE
                    findViewById<Button>(R.id.bt_oc_attempt).text = getString(R.string.label_reattempt_test)
                }
            }
        }


        // A first attempt goes to the subjective panel or the first-attempt card. Without one, the
        // first-attempt card is hidden.
        if (studentTestStats.firstAttempt != null) {
            if (isSubjective){
                bindSubjectiveResult(studentTestStats.firstAttempt)
            }else {
                bindFirstAttempt(studentTestStats.firstAttempt)
                findViewById<LinearLayout>(R.id.ll_oc_firstAttempt).visibility = View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_oc_firstAttempt).visibility = View.GONE
        }

        // The latest-attempt card is only for objective tests that have a last attempt.
        if (!isSubjective && studentTestStats.lastAttempt != null) {
            bindLatestAttempt(studentTestStats.lastAttempt)
            findViewById<LinearLayout>(R.id.ll_oc_latestAttempt).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_oc_latestAttempt).visibility = View.GONE
        }

        try {

            // The projected-rank label text is set whenever both attempts exist. The arrow value
            // is shown only if both ranks are nonzero. It is firstRank minus lastRank: 10 then 4
            // gives "6" with an up arrow, 4 then 10 gives -6, shown as "6" with a down arrow.
            // Equal ranks make the view visible but leave its text and drawable unchanged.
            if (studentTestStats.firstAttempt != null && studentTestStats.lastAttempt != null) {
                findViewById<TextView>(R.id.last_attempt_tv_rank_label_latest).text = getString(R.string.projected_rank)
                if ((studentTestStats.firstAttempt?.rank == 0) || (studentTestStats.lastAttempt?.rank == 0)) {

                } else {
                    findViewById<TextView>(R.id.tv_obtained_rank_projected).visibility = View.VISIBLE
                    val rank = (studentTestStats.firstAttempt!!.rank - studentTestStats.lastAttempt!!.rank)
                    if (rank > 0){
                        findViewById<TextView>(R.id.tv_obtained_rank_projected).text = "${rank}"
                        findViewById<TextView>(R.id.tv_obtained_rank_projected).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
                    }
                    else if(rank!=0){
                        findViewById<TextView>(R.id.tv_obtained_rank_projected).text = "${rank*-1}"
                        findViewById<TextView>(R.id.tv_obtained_rank_projected).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                    }
                }
            }
        } catch (e: Exception) {
            findViewById<TextView>(R.id.tv_obtained_rank_projected).visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Opens the given URL in CMSWebviewActivity without a request code, so returning from it does
     * not close this screen.
     */
    fun openCmsUrl(url: String) {
        startActivity(Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", url))
    }
}
