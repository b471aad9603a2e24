/*
 * Fills the batch screen from the launching intent. The batch name, or the course name when there
 * is no batch name, becomes both the activity title and the heading, and the batch code is shown
 * under it.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * A bought course's batch: shows the batch (or course) that its caller names.
 */
class OnlineBatchDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_batch_detail)
        title = intent.getStringExtra("PARAM_BATCH_NAME") ?: intent.getStringExtra("PARAM_COURSE_NAME")
        findViewById<TextView>(R.id.tv_batch_title).text = title
        findViewById<TextView>(R.id.tv_batch_code).text = intent.getStringExtra("PARAM_BATCH_CODE")
    }
}
