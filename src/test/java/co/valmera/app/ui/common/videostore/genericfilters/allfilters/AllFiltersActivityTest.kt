package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import android.app.Activity
import android.content.Intent
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.data.model.base.NameId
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

    private fun open(type: String): AllFiltersActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), AllFiltersActivity::class.java)
            .putExtra("EXTRA_TYPE_ID", 1).putExtra("EXTRA_TITLE", "Subjects").putExtra("EXTRA_TYPE", type).putExtra("POSITION", 4)
        return Robolectric.buildActivity(AllFiltersActivity::class.java, intent).setup().get()
    }

    private fun rows(screen: AllFiltersActivity) =
        (0 until screen.rvAllFilters.childCount).map { screen.rvAllFilters.getChildAt(it) as CompoundButton }

    @Test
    fun checkedValuesFromTheServerComeBackWithThePosition() {
        signIn("tutor")
        val screen = open("check")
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
        rows(screen)[0].performClick()
        screen.et_search.setText("")
        waitFor { rows(screen).size == 5 }
        rows(screen)[3].performClick()
        screen.btn_done.performClick()
        @Suppress("UNCHECKED_CAST")
        val picked = shadowOf(screen).resultIntent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, NameId>
        assertEquals(listOf("Biology"), picked.values.map { it.name })
    }
}
