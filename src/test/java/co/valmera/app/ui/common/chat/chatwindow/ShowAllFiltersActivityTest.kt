/*
 * Robolectric tests for the screen that lists filter items to pick as chat recipients, run against
 * the BackendTest backend after a tutor sign-in. Each test starts the screen through open with a
 * type extra and an empty selection map, waits for the recycler view to fill, then clicks rows,
 * types a search or presses done, and checks the label, the list size or the map in the result
 * intent.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import co.valmera.app.BackendTest
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.common.chat.filters.ExtraKeys
import kotlinx.android.synthetic.main.activity_show_all_filters.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowAllFiltersActivityTest : BackendTest() {

    /**
     * Signs in before building, so the first load already sees the tutor; setup() takes the
     * activity through create, start and resume.
     */
    private fun open(type: Int): ShowAllFiltersActivity {
        signIn("tutor")
        val intent = Intent().putExtra(ExtraKeys.TYPE, type).putExtra(ExtraKeys.SELECTED_ITEMS, HashMap<Int, UserType>())
        return Robolectric.buildActivity(ShowAllFiltersActivity::class.java, intent).setup().get()
    }

    @Test
    fun twoBatchesArePickedAndReturned() {
        val screen = open(1)
        val list = screen.recipients_recyclerview
        // Both conditions are needed because clicking requires a bound holder for position 1, not
        // just an adapter item.
        waitFor { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The label counts the clicked rows; two clicks give "2 batches selected".
        assertEquals("2 batches selected", screen.tv_batches_label.text.toString())
        screen.done_button.performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        @Suppress("UNCHECKED_CAST")
        val picked = shadowOf(screen).resultIntent.getSerializableExtra(ExtraKeys.SELECTED_ITEMS) as HashMap<Int, UserType>
        // Sorting the keys fixes the order, so the names compare by key order instead of HashMap
        // iteration order.
        assertEquals(listOf("Class 10 Morning", "Class 10 Evening"), picked.keys.sorted().map { picked[it]!!.name })
    }

    @Test
    fun searchNarrowsTheListAndOtherTypesListCourses() {
        val screen = open(1)
        waitFor { screen.recipients_recyclerview.adapter!!.itemCount == 2 }
        screen.search_view.setQuery("evening", false)
        waitFor { screen.recipients_recyclerview.adapter!!.itemCount == 1 }

        // Type 0 yields a one-item list, unlike type 1's two.
        val courses = open(0)
        waitFor { courses.recipients_recyclerview.adapter!!.itemCount == 1 }
    }
}
