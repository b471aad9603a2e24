/*
 * Shows the list of contact errors passed in through intent extras, together with an optional
 * header whose linked phrase opens a deeplink and an optional footer with one call-to-action
 * button. onCreate injects and fetches the view model, reads the extras only when an error list is
 * present, passes the batch code on, then fills the views, the list and the observer. The footer
 * action's type chooses between opening help, resubmitting the list through updateContacts, or
 * going back. A successful update returns RESULT_OK with the launching intent and closes the
 * screen.
 */
package co.valmera.app.ui.tutor.batchdetails.students.bau

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.Footer
import co.valmera.app.data.model.student.Header
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityStudentErrorListInfoBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.screens.batch.students.addstudent.contacts.AddStudentsFromContactsVM
import co.valmera.app.ui.screens.batch.students.errors.list.StudentErrorAdapter
import co.valmera.app.utils.DeeplinkHelper

class StudentErrorListInfoActivity : BaseActivity() {

    lateinit var viewModel: AddStudentsFromContactsVM

    lateinit var binding: ActivityStudentErrorListInfoBinding

    private var adapter: StudentErrorAdapter? = null

    private var errorList : ArrayList<ContactErrorModel>? = null

    private var header : Header? = null

    private var footer : Footer? = null

    private var batchCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentErrorListInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[AddStudentsFromContactsVM::class.java]


        // All extras are read only when the error list is present. Otherwise header, footer, list
        // and batch code all stay null.
        if(intent != null && intent.getParcelableArrayListExtra<ContactErrorModel>( "extra_param_error_list") != null) {
            errorList = intent.getParcelableArrayListExtra("extra_param_error_list")
            header = intent.getParcelableExtra("extra_param_header")
            footer = intent.getParcelableExtra("extra_param_footer")
            batchCode = intent.getStringExtra("extra_param_batch_code")
        }

        // Passed even when null, in which case no batch code extra was read.
        viewModel.setBatchCode(batchCode)

        populateViews()

        setupErrorList()

        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.resultLiveData.observe(this) {
            handleUpdateResult(it)
        }
    }
    private fun setupErrorList() {
        // With no list, no adapter is attached and the recycler stays empty.
        errorList?.let { errorList ->
            adapter = StudentErrorAdapter(errorList)
            binding.errorRecycler.layoutManager = LinearLayoutManager(this)
            binding.errorRecycler.adapter = adapter
        }
    }

    private fun setupFooterClick() {
        binding.footerButton.setOnClickListener {
            onFooterCtaClicked(it)
        }
    }

    fun onFooterCtaClicked(view: View) {
        val cta = footer?.cta1

        when {
            // Type strings must match exactly. A null footer, a null cta or any other type goes
            // back instead.
            cta?.type == "HELPANDSUPPORT" -> {
                viewModel.getOrganizationDetails()?.let {
                    if (it.helpAndSupport?.deeplink != null) {
                        DeeplinkHelper.openDeeplink(this,
                            viewModel.userSession.deeplinkUrl,
                            viewModel.loggedInUser.type)
                    }
                }
            }
            cta?.type == "UPDATE" -> {
                errorList?.let {
                    viewModel.updateContacts(it)
                }
            }
            else -> {
                onBackPressed()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Both texts are required. If text2 is missing, the method returns without setting any header
     * text, even though the header view is made visible.
     */
    private fun setupHeaderText() {
        val text1 = header?.text1 ?: return
        val text2 = header?.text2 ?: return
        if (text1.contains(text2)) {
            val spannable = SpannableStringBuilder(text1)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    DeeplinkHelper.openDeeplink(this@StudentErrorListInfoActivity,
                        viewModel.userSession.deeplinkUrl,
                        viewModel.loggedInUser.type)
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    ds.typeface = Typeface.DEFAULT_BOLD
                }
            }, text1.indexOf(text2), text1.indexOf(text2) + text2.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            binding.headerText.run {
                text = spannable
                // The transparent highlight hides the tap highlight, and LinkMovementMethod is
                // what lets the ClickableSpan receive taps.
                highlightColor = Color.TRANSPARENT
                movementMethod = LinkMovementMethod.getInstance()
            }
        } else {
            binding.headerText.text = text1
        }
    }


    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.setTitleTextColor(resources.getColor(R.color.white))
        setSupportActionBar(binding.toolbar)

        supportActionBar?.apply {

            setTitle(R.string.add_student)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun populateViews() {
        // The listener is attached unconditionally. The button itself is shown only when a footer
        // exists.
        setupFooterClick()

        setupToolbar()

        binding.headerText.visibility = ViewUtils.toVisibility(header != null)
        header?.let {
            setupHeaderText()
        }

        // The count comes from the list size, which is null when no list was passed.
        binding.errorCountText.text = getString(R.string.error_count, errorList?.size)

        binding.footerButton.visibility = ViewUtils.toVisibility(footer != null)

        binding.footerDivider.visibility = ViewUtils.toVisibility(footer != null)

        binding.footerDescription.visibility =
            ViewUtils.toVisibility(footer?.description != null)
        binding.footerDescription.text = footer?.description

        footer?.cta1?.text?.let {
            binding.footerButton.text = it
        }

        footer?.cta1?.color?.let {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            binding.footerButton.setTextColor(Color.parseColor(it))
        }

    }

    fun handleUpdateResult(result: Resource<*>) {
        when (result.status) {
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // The launching intent, with its original extras, is returned as the result data.
                setResult(RESULT_OK, intent)
                finish()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
            }
            ResourceStatus.LOADING -> {
                showLoading()
            }
            else -> {}
        }
    }

    companion object

}
