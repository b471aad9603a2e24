/*
 * The choices are a fixed list of three name-and-type pairs shown as a single-choice list. The
 * incoming model's type picks the pre-checked row.
 */
package co.valmera.app.ui.common.notifications.landing

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * Picks the screen that a notification opens: the list of landing screens; a tap returns it as
 * "param_landing_model".
 */
class LandingActivity : BaseActivity() {

    /**
     * The list order here is the row order; screenType is what gets matched and returned.
     */
    private val screens = listOf(
        LandingModel("Home Screen", "SCREEN_HOME"),
        LandingModel("Store Tab", "SCREEN_STORE"),
        LandingModel("Notifications", "SCREEN_NOTIFICATIONS")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(R.string.select_landing_screen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val selected = intent.getParcelableExtra<LandingModel>(PARAM_LANDING_MODEL)
        val list = findViewById<ListView>(R.id.lv_landing)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, screens.map { it.screenName })
        // No incoming model, or a type not in the list, gives -1 and leaves every row unchecked;
        // "SCREEN_STORE" checks row 1.
        screens.indexOfFirst { it.screenType == selected?.screenType }.takeIf { it >= 0 }?.let { list.setItemChecked(it, true) }
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(PARAM_LANDING_MODEL, screens[position]))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Leaving through the up arrow leaves the result unset, which the caller sees as
            // cancelled.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val PARAM_LANDING_MODEL = "param_landing_model"
    }
}
