package co.valmera.app.ui.student.cms.instructions

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * A native test's instructions (`PARAM_TEST_ID`, `PARAM_CMS_ACT`): starting the test ends this
 * screen with RESULT_OK, which tells the caller that an attempt began.
 */
class InstructionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_instructions)
        findViewById<TextView>(R.id.tv_instructions_test).text =
            getString(R.string.test_instructions_for, intent.getStringExtra("PARAM_TEST_ID"))
        findViewById<Button>(R.id.btn_start_test).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }
}
