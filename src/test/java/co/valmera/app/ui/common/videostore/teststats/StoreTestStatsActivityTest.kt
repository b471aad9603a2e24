/*
 * Tests the test statistics screen for a student. It covers marks, grades, ranks and sections of
 * first and latest attempts, the reattempt button and what it starts, subjective tests before and
 * after evaluation, and closing on bad input. content builds the ContentBaseModel that
 * createIntent packs into the launch intent. Its attempts, test type and native flag choose the
 * layout and which screen a reattempt starts. open waits until the test name is shown before any
 * check. text and shown read a view's text or visibility by id.
 */
package co.valmera.app.ui.common.videostore.teststats

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreTestStatsActivityTest : BackendTest() {

    /**
     * Course 1, a name from the id, a token of cms- plus the test id and a url ending in the test
     * id are fixed, so started intents can be matched exactly.
     */
    private fun content(id: Int, testId: String, attempts: Int, subjective: Int = 0, native: Int = 0) = ContentBaseModel().apply {
        this.id = id; courseId = 1; this.testId = testId; name = "Test $id"
        numberOfAttemptsRemaining = attempts; typeOfTest = subjective
        isTestNative = native; cmsAccessToken = "cms-$testId"; testUrl = "https://valmera.test/tests/$testId"
    }

    private fun open(intent: Intent): StoreTestStatsActivity {
        signIn("student")
        val screen = Robolectric.buildActivity(StoreTestStatsActivity::class.java, intent).setup().get()
        // Waiting on the test name keeps the assertions from running before the stats are shown.
        waitFor { screen.findViewById<TextView>(R.id.tv_oc_test_name).text.isNotEmpty() }
        return screen
    }

    private fun intent(content: ContentBaseModel) =
        StoreTestStatsActivity.createIntent(ApplicationProvider.getApplicationContext(), content)

    private fun StoreTestStatsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun StoreTestStatsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun firstAndLatestAttemptsShowWithRanksAndSections() {
        val screen = open(intent(content(2, "BT-102", 2)))
        assertEquals("26.00", screen.text(R.id.tv_scored_marks))
        // Max marks appear with a leading space and slash, to two decimals.
        assertEquals(" /50.00", screen.text(R.id.tv_max_marks))
        assertEquals("C", screen.text(R.id.tv_obtained_grade))
        assertEquals("26.67", screen.text(R.id.tv_average_marks))
        assertEquals("25m 0s", screen.text(R.id.tv_time_taken))
        assertEquals("2", screen.text(R.id.tv_obtained_rank))
        assertEquals("41.00", screen.text(R.id.tv_scored_marks_latest))
        assertEquals("A", screen.text(R.id.tv_obtained_grade_latest))
        // The latest attempt shows a projected rank label and value rather than the first
        // attempt's rank.
        assertEquals(screen.getString(R.string.projected_rank), screen.text(R.id.last_attempt_tv_rank_label_latest))
        assertEquals("1", screen.text(R.id.tv_obtained_rank_projected))
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_sections).adapter!!.itemCount)

        screen.findViewById<View>(R.id.btn_view_sol).performClick()
        val solution = shadowOf(screen).nextStartedActivity
        assertEquals(CMSWebviewActivity::class.java.name, solution.component!!.className)
        // View solutions opens the web view at the test url plus /solutions.
        assertEquals("https://valmera.test/tests/BT-102/solutions", solution.getStringExtra("PARAM_CMS_URL"))
    }

    @Test
    fun reattemptFollowsTheAttemptCount() {
        val screen = open(intent(content(2, "BT-102", 2)))
        assertEquals("You have 2 more attempts left", screen.text(R.id.tvReattemptsLeft))
        screen.findViewById<View>(R.id.bt_oc_attempt).performClick()
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CMSWebviewActivity::class.java.name, started.intent.component!!.className)
        // A non-native test opens the web view for result with request code 512 at the test url.
        assertEquals(512, started.requestCode)
        assertEquals("https://valmera.test/tests/BT-102", started.intent.getStringExtra("PARAM_CMS_URL"))
        // Even a cancelled result from the test closes the screen with RESULT_OK.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // With -1 attempts and a native test, the button shows but the attempts-left row does not.
        // A tap starts the instructions screen with request code 511, the test id and the token.
        val unlimited = open(intent(content(2, "BT-102", -1, native = 1)))
        assertTrue(unlimited.shown(R.id.bt_oc_attempt))
        assertTrue(!unlimited.shown(R.id.llAttemptsLeft))
        unlimited.findViewById<View>(R.id.bt_oc_attempt).performClick()
        val native = shadowOf(unlimited).nextStartedActivityForResult
        assertEquals(InstructionsActivity::class.java.name, native.intent.component!!.className)
        assertEquals("BT-102", native.intent.getStringExtra("PARAM_TEST_ID"))
        assertEquals("cms-BT-102", native.intent.getStringExtra("PARAM_CMS_ACT"))
        assertEquals(511, native.requestCode)

        // Zero attempts hides both the button and the attempts-left row.
        val none = open(intent(content(2, "BT-102", 0)))
        assertTrue(!none.shown(R.id.bt_oc_attempt))
        assertTrue(!none.shown(R.id.llAttemptsLeft))
    }

    @Test
    fun subjectiveTestsShowTheScoreAndLeaderboardOrTheEmblem() {
        // Subjective content 1 shows the post-evaluation block with score and highest score, and
        // no reattempt button although one attempt remains.
        val evaluated = open(intent(content(1, "BT-101", 1, subjective = 1)))
        assertTrue(evaluated.shown(R.id.ll_subjective_test_post_eval))
        assertTrue(!evaluated.shown(R.id.bt_oc_attempt))
        assertEquals("74.00", evaluated.text(R.id.tvScoreValue))
        assertEquals("88.00", evaluated.text(R.id.tvHighestScoreValue))
        evaluated.findViewById<View>(R.id.btnViewLeaderBoard).performClick()
        val board = shadowOf(evaluated).nextStartedActivity
        assertEquals(LeaderBoardActivity::class.java.name, board.component!!.className)
        assertEquals("TYPE_SUBJECTIVE", board.getStringExtra("PARAM_TYPE"))
        // The leaderboard opens in subjective mode for content id 1.
        assertEquals(1, board.getIntExtra("PARAM_CONTENT_ID", -1))

        // Content 3 is not evaluated yet, so the pre-evaluation block shows the submitted header
        // and time.
        val pending = open(intent(content(3, "BT-103", 0, subjective = 1)))
        assertTrue(pending.shown(R.id.ll_subjective_test_pre_eval))
        assertEquals(pending.getString(R.string.answers_submitted), pending.text(R.id.tvPreEvalHeader))
        assertEquals("Submitted on 14 Dec 2026, 18:05", pending.text(R.id.tvSubmitTime))

        // Subjective content 2 shows the post-evaluation block and hides the latest-attempt block.
        val reattempted = open(intent(content(2, "BT-102", 1, subjective = 1)))
        assertTrue(reattempted.shown(R.id.ll_subjective_test_post_eval))
        assertTrue(!reattempted.shown(R.id.ll_oc_latestAttempt))
    }

    @Test
    fun missingExtrasCloseTheScreen() {
        signIn("student")
        // An intent without content extras finishes at once with the loading error toast.
        val screen = Robolectric.buildActivity(StoreTestStatsActivity::class.java, Intent()).setup().get()
        assertTrue(screen.isFinishing)
        assertEquals(screen.getString(R.string.error_loading_try_again), ShadowToast.getTextOfLatestToast())

        // a content without a test id puts a null one
        val noTest = Robolectric.buildActivity(StoreTestStatsActivity::class.java,
            intent(content(2, "BT-102", 2).apply { testId = null })).setup().get()
        // A null test id also makes the screen finish at once.
        assertTrue(noTest.isFinishing)
    }
}
