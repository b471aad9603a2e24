/*
 * Tests the leaderboard screen for a test, which shows batch and institute rankings as two
 * LeaderboardFragment tabs in a ViewPager backed by CourseTabsAdapter. The tests take the
 * fragments from the adapter, wait for their lists to load from the backend and read the student
 * names from bound view holders through names. The first test also narrows the institute tab
 * through its filter dialog and shares the top ranks. The others cover the batch-only type and
 * destroying the screen while the first loads are still pending.
 */
package co.valmera.app.ui.common.leaderboard

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.leaderboard.LeaderboardFragment
import co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LeaderBoardActivityTest : BackendTest() {

    /**
     * Robolectric does not lay out a RecyclerView by itself, so the list is measured and laid out
     * at 1080 by 20000 pixels on each call. The tall height lets every row bind, so
     * findViewHolderForAdapterPosition finds a holder for each item and the !! does not fail.
     */
    private fun names(fragment: LeaderboardFragment): List<String> {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_leaderboard)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_student_name).text.toString()
        }
    }

    @Test
    fun batchAndInstituteTabsShowRanksTheFilterNarrowsAndShareHandsImageAndText() {
        signIn("student")
        val intent = Intent(ApplicationProvider.getApplicationContext(), LeaderBoardActivity::class.java)
            .putExtra(LeaderBoardActivity.PARAM_TEST_ID, 1).putExtra(LeaderBoardActivity.PARAM_BATCH_TEST_ID, 11)
        val screen = Robolectric.buildActivity(LeaderBoardActivity::class.java, intent).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.view_pager_leaderboard)
        // getItem returns the adapter's fragments, the same instances the pager shows, so their
        // views can be read directly.
        val tabs = pager.adapter as CourseTabsAdapter
        val batch = tabs.getItem(0) as LeaderboardFragment
        val institute = tabs.getItem(1) as LeaderboardFragment
        // The two tabs load separately, so the wait covers both before anything is compared.
        waitFor { names(batch).isNotEmpty() && names(institute).isNotEmpty() }
        // Batch test 11 ranks three students of one batch, best first, each row showing name and
        // batch.
        assertEquals(listOf("Priya Nair · Class 10 A", "Rohan Mehta · Class 10 A", "Arjun Das · Class 10 A"), names(batch))
        // The institute tab shows six rows before filtering; the filter below cuts them to three.
        assertEquals(6, names(institute).size)

        // Filter the institute's ranks by the second batch.
        pager.currentItem = 1
        institute.requireView().findViewById<TextView>(R.id.tv_filters).performClick()
        // The filter sheet is a dialog, so it is reached through ShadowDialog instead of the
        // fragment's views, and its batch list is laid out by hand like the leaderboard list.
        val sheet = ShadowDialog.getLatestDialog()
        val batches = sheet.findViewById<RecyclerView>(R.id.rv_batches)
        batches.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        batches.layout(0, 0, 1080, 2000)
        (batches.findViewHolderForAdapterPosition(1)!!.itemView as CheckBox).performClick()
        // The heading counts the checked batches through the filters_with_size format, here 1.
        assertEquals(screen.getString(R.string.filters_with_size, 1), sheet.findViewById<TextView>(R.id.tv_heading).text.toString())
        sheet.findViewById<View>(R.id.btn_apply_payment_filter).performClick()
        // Applying reloads the institute tab, leaving only the second batch's three students in
        // rank order.
        waitFor { names(institute).size == 3 }
        assertEquals(listOf("Meera Iyer · Class 10 B", "Sara Khan · Class 10 B", "Kabir Singh · Class 10 B"), names(institute))

        // Share: the top rows' image and the text go to Android's chooser.
        pager.currentItem = 0
        // The click waits until the share container is shown on the batch tab.
        waitFor { screen.findViewById<View>(R.id.clShareWhatsappButton).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.llShareWhatsAppButton).performClick()
        val shared = shadowOf(screen).nextStartedActivity
        // The share may arrive wrapped in a chooser, so unwrapping EXTRA_INTENT lets the same
        // checks apply either way.
        val send = if (shared.action == Intent.ACTION_CHOOSER) shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else shared
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Top ranks of Algebra test at Valmera Academy", send.getStringExtra(Intent.EXTRA_TEXT))
        // EXTRA_STREAM carries the image, and only its presence is checked.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun batchOnlyRanksTheBatchTestsAttempts() {
        signIn("student")
        val intent = Intent(ApplicationProvider.getApplicationContext(), LeaderBoardActivity::class.java)
            .putExtra(LeaderBoardActivity.PARAM_TYPE, LeaderBoardActivity.TYPE_BATCH_ONLY)
            .putExtra(LeaderBoardActivity.PARAM_TEST_ID, 1).putExtra(LeaderBoardActivity.PARAM_BATCH_TEST_ID, 12)
        val screen = Robolectric.buildActivity(LeaderBoardActivity::class.java, intent).setup().get()
        val batch = (screen.findViewById<ViewPager>(R.id.view_pager_leaderboard).adapter as CourseTabsAdapter).getItem(0) as LeaderboardFragment
        waitFor { names(batch).isNotEmpty() }
        assertEquals(listOf("Meera Iyer · Class 10 B", "Sara Khan · Class 10 B", "Kabir Singh · Class 10 B"), names(batch))
    }

    @Test
    fun leavingWhileAPageLoadsLetsGoOfTheTabs() {
        signIn("student")
        val intent = Intent(ApplicationProvider.getApplicationContext(), LeaderBoardActivity::class.java)
            .putExtra(LeaderBoardActivity.PARAM_TEST_ID, 1).putExtra(LeaderBoardActivity.PARAM_BATCH_TEST_ID, 11)
        // The stand-in answers nothing while it is held, so the first pages are still loading when the user leaves.
        synchronized(backend) {
            val controller = Robolectric.buildActivity(LeaderBoardActivity::class.java, intent).setup()
            val batch = (controller.get().findViewById<ViewPager>(R.id.view_pager_leaderboard).adapter as CourseTabsAdapter).getItem(0) as LeaderboardFragment
            controller.pause().stop().destroy()
            // Destroying the screen must detach the batch fragment's presenter from its view, so a
            // late answer finds no mvpView to update.
            assertNull(batch.presenter.mvpView)
        }
    }
}
