/*
 * Builds the form for recommending a course: a title, a message of up to 200 characters with a
 * progress ring showing its length, a row of recipients and an SMS option. Recipients are picked
 * in RecommendReceiptActivity, started with request code 169, and its result is loaded into
 * RecipientAdapter in onActivityResult. onCreate injects and attaches the presenter before
 * initViews, which reads the intent extras, fills the fields and wires the listeners. Send checks
 * the input, then calls the presenter, which reports back through showError or closeScreen.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import kotlinx.android.synthetic.main.activity_recommend_course.*
import javax.inject.Inject

class RecommendCourseActivity : BaseActivity(), RecipientAdapter.RecipientListener, RecommendView {

    @Inject
    lateinit var presenter: RecommendPresenter<RecommendView>
    var recipientAdapter: RecipientAdapter? = null
    @JvmField
    var progress = 0
    var courseId = -1
    var recommendTitle: String? = null
    var recommendMessage: String? = null

    companion object {
        /**
         * The SMS flag is read straight from the checkbox when sending, so this listener has
         * nothing to do.
         */
        fun onSmsCheckChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        }

        fun createIntent(context: Context, courseId: Int, title: String, recommendTitle: String?, recommendMessage: String?): Intent {
            // The keys come from RecommendReceiptActivity, so this screen and that picker read the
            // same extra names.
            return Intent(context, RecommendCourseActivity::class.java).putExtra(RecommendReceiptActivity.EXTRA_COURSE_ID, courseId).putExtra(RecommendReceiptActivity.EXTRA_TITLE, title).putExtra(RecommendReceiptActivity.EXTRA_RECOMMEND_TITLE, recommendTitle).putExtra(RecommendReceiptActivity.EXTRA_RECOMMEND_MESSAGE, recommendMessage)
        }
    }

    private fun onAddRecipientClicked(view: View) {
        val recipientsIntent = recipientAdapter?.getRecipients()?.let {
            // The recipients already chosen are passed to the picker, and the result comes back in
            // onActivityResult under the same code 169.
            RecommendReceiptActivity.createIntent(this, courseId, "Select Recipient", 1, it)
        }
        startActivityForResult(recipientsIntent, 169)
    }

    private fun onSendClicked(view: View) {
        // Checks run in order (recipients, then title, then message), and the first one that fails
        // shows its toast and stops the send. Nothing happens if the adapter is not yet created.
        recipientAdapter?.getRecipients()?.let {
            if (it.size > 0) {
                val title = et_recommend_title.text.toString()
                if (title.isNotEmpty()) {
                    val text = et_recommend_text.text.toString()
                    if (text.isNotEmpty()) {
                        presenter.recommendCourse(courseId, title, text, cb_send_sms.isChecked, it)
                    } else {
                        showToast(getString(R.string.please_input_text))
                    }
                } else {
                    showToast(getString(R.string.please_input_title))
                }
            } else {
                showToast(getString(R.string.please_select_atleast_one_recipient))
            }
        }
    }

    override fun showError(errorMessage: String?) {
        // After an error the toast is shown and the screen is left, so the typed form is lost.
        showToast(errorMessage)
        onBackPressed()
    }

    override fun closeScreen() {
        onBackPressed()
    }

    fun initPresenter() {
        getActivityComponent()?.inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.label_recommend_course)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initViews() {
        // onCreate has already done this, so the toolbar is set up twice on creation.
        setupToolbar()

        courseId = intent.getIntExtra(RecommendReceiptActivity.EXTRA_COURSE_ID, -1)
        recommendTitle = intent.getStringExtra(RecommendReceiptActivity.EXTRA_RECOMMEND_TITLE)
        recommendMessage = intent.getStringExtra(RecommendReceiptActivity.EXTRA_RECOMMEND_MESSAGE)

        if (!TextUtils.isEmpty(recommendTitle)) {
            et_recommend_title.setText(recommendTitle)
        }

        if (!TextUtils.isEmpty(recommendMessage)) {
            et_recommend_text.setText(recommendMessage)
            // Prefilled text gets the counter right away, because the TextWatcher is added only
            // further down.
            recommendMessage?.let { updateMessageCounter(it) }
        }

        recipientAdapter = RecipientAdapter(this, ArrayList(), true, this)
        rv_recipients.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv_recipients.adapter = recipientAdapter

        // Lets the message field scroll inside its fixed height.
        et_recommend_text.movementMethod = ScrollingMovementMethod()

        iv_add_recipient.setOnClickListener(::onAddRecipientClicked)

        et_recommend_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateMessageCounter(s.toString())
            }
        })

        cb_send_sms.setOnCheckedChangeListener(::onSmsCheckChanged)

        b_done.setOnClickListener(::onSendClicked)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 169 && resultCode == Activity.RESULT_OK) {
            data?.let {
                val selectedReceipts: java.util.ArrayList<RecommendUser>? = it.getSerializableExtra("extra_selected_items") as java.util.ArrayList<RecommendUser>?
                if (selectedReceipts == null || selectedReceipts.isEmpty()) {
                    showToast(getString(R.string.please_select_atleast_one_recipient))
                } else {
                    recipientAdapter?.updateRecipients(selectedReceipts)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_course)
        setupToolbar()
        initPresenter()
        initViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // The message is limited to 200 characters
    private fun updateMessageCounter(text: String) {
        // Example: 150 characters show "150" with the ring at 150/200. With 201 or more only a
        // toast appears, the ring keeps its last value, and the text itself is not shortened here.
        if (TextUtils.isEmpty(text)) {
            donut_progress.setProgress(progress.toFloat())
            donut_progress.setText("0")
        } else if (text.length < 201) {
            donut_progress.setText(text.length.toString())
            donut_progress.setMax(200)
            donut_progress.setProgress(text.length.toFloat())
        } else {
            showToast(getString(R.string.max_char_limit_reached))
        }
    }
}
