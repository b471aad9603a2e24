package co.valmera.app

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import co.valmera.app.ui.base.BaseActivity

/**
 * A plain screen that shows one fragment, for fragments whose own screen is not in the build yet.
 */
class FragmentHostActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = CONTAINER })
    }

    fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(CONTAINER, fragment).commitNow()
    }

    companion object {
        const val CONTAINER = 0x7f0f1001
    }
}
