/*
 * Tests the all-filters picker screen. It loads a filter type's values from the backend, offers
 * checkbox or radio rows, narrows them by search, and on done returns the selection with the
 * caller's position. open passes the type id, a title, the row kind and a position of 4. rows
 * reads the row views currently attached to the list. Results are read from the result intent's
 * SELECTED_IDS extra, a map from id to NameId.
 */
package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import android.app.Activity
import android.content.Intent
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.data.model.base.NameId
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_all_filters.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AllFiltersActivityTest : BackendTest() {

    private fun open(type: String, typeId: Int = 1): AllFiltersActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), AllFiltersActivity::class.java)
            .putExtra("EXTRA_TYPE_ID", typeId).putExtra("EXTRA_TITLE", "Subjects").putExtra("EXTRA_TYPE", type).putExtra("POSITION", 4)
        return Robolectric.buildActivity(AllFiltersActivity::class.java, intent).setup().get()
    }

    /**
     * Reads attached child views, not adapter items, so only rows laid out on screen count. The
     * cast fails if a row is not a checkable button.
     */
    private fun rows(screen: AllFiltersActivity) =
        (0 until screen.rvAllFilters.childCount).map { screen.rvAllFilters.getChildAt(it) as CompoundButton }

    @Test
    fun checkedValuesFromTheServerComeBackWithThePosition() {
        signIn("tutor")
        val screen = open("check")
        // Type 1 is seeded with five values, with Physics first.
        waitFor { rows(screen).size == 5 }
        assertEquals("Physics", rows(screen)[0].text.toString())
        rows(screen)[0].performClick()
        rows(screen)[2].performClick()
        screen.btn_done.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent
        @Suppress("UNCHECKED_CAST")
        val picked = result.getSerializableExtra("SELECTED_IDS") as HashMap<Int, NameId>
        assertEquals(setOf("Physics", "Mathematics"), picked.values.map { it.name }.toSet())
        // The POSITION passed in comes back unchanged beside the selection.
        assertEquals(4, result.getIntExtra("POSITION", -1))
    }

    @Test
    fun searchNarrowsTheValuesAndARadioKeepsOne() {
        signIn("tutor")
        val screen = open("radio")
        waitFor { rows(screen).size == 5 }
        assertTrue(rows(screen)[0] is RadioButton)
        screen.et_search.setText("chem")
        waitFor { rows(screen).size == 1 }
        assertEquals("Chemistry", rows(screen)[0].text.toString())
        // Chemistry is picked while the list is filtered. After clearing the search and picking
        // Biology, only Biology is returned, so the radio keeps one choice across searches.
        rows(screen)[0].performClick()
        screen.et_search.setText("")
        waitFor { rows(screen).size == 5 }
        rows(screen)[3].performClick()
        screen.btn_done.performClick()
        @Suppress("UNCHECKED_CAST")
        val picked = shadowOf(screen).resultIntent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, NameId>
        assertEquals(listOf("Biology"), picked.values.map { it.name })
    }

    @Test
    fun aPullToRefreshShowsTheFirstPageOnce() {
        // Adds 25 values under type 9, so there are more values than the first page of 20 holds.
        val values = backend.state["storeFilterValues"].asJsonArray
        (1..25).forEach { i -> values.add(JsonObject().apply { addProperty("id", 100 + i); addProperty("typeId", 9); addProperty("name", "Topic $i") }) }
        signIn("tutor")
        val screen = open("check", typeId = 9)
        waitFor { screen.rvAllFilters.adapter!!.itemCount == 20 }
        // The refresh listener is a private field, so reflection fetches it and calls onRefresh as
        // a pull gesture would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(screen.swipeRefreshLayoutAllFilters) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // the refresh clears the search box, whose search then runs too
        val later = System.currentTimeMillis() + 2000
        // A fixed 2-second wait lets both the refresh and the search it triggers finish. The list
        // must then hold the first page once, 20 rows rather than a doubled page.
        waitFor { System.currentTimeMillis() > later }
        assertEquals(20, screen.rvAllFilters.adapter!!.itemCount)
    }
}
