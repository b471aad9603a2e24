/*
 * Runs a customer feedback flow. onCreate injects and creates the view model, observes its
 * feedback and categories results, then calls loadCategories. A successful feedback result opens
 * CustomerFeedbackBottomSheet the first time and updates the open sheet after that, while an error
 * closes the screen. The sheet reports back through the Listener methods, which forward answers
 * and submissions to the view model. A successful categories result shows a thank-you dialog whose
 * button closes the screen and follows any deeplink.
 */
package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.DeeplinkHelper
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.chatV2.CustomerFeedbackBottomSheet
import co.valmera.app.ui.common.chatV2.CustomerFeedbackViewModel
import co.valmera.app.ui.common.chatV2.categories.FeedbackView
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2

class FeedbackActivity : BaseActivity(), CustomerFeedbackBottomSheet.Listener, FeedbackView {

    lateinit var viewModel: CustomerFeedbackViewModel
    /**
     * Null until the first successful feedback result; whether it is set decides between creating
     * and updating the sheet.
     */
    var bottomSheet: CustomerFeedbackBottomSheet? = null
        private set

    private var selectedCategories: HashSet<Category> = hashSetOf()

    override fun onAnswerSelected(optionId: Int, set: HashSet<Option>) {
        viewModel.selectAnswers(optionId, set)
    }

    override fun onExit() {
        // While a submission is pending, exiting leaves the screen open.
        if (!viewModel.hasPendingSubmission())
            finish()
    }

    override fun showThankYou(message: String?, deeplink: DeeplinkModel?) {
        bottomSheet?.dismiss()
        viewModel.setLoading(false)

        // Example: a category named Math gives the thankyou_with_comma text followed by Math!.
        val title = getString(R.string.thankyou_with_comma) + viewModel.selectedCategory.name + "!"

        // fall back to the default message when none is given
        val subtitle = if (TextUtils.isEmpty(message))
            getString(R.string.we_will_add_you_community_gp)
        else
            message!!

        val action = getString(R.string.okay)

        ConfirmDialog2(this, 3, R.drawable.ic_publish_dialog, title, subtitle, action, object : ConfirmDialog2.ConfirmDialogListener {
            override fun onPositiveClick(from: Int) {
                finish()
                // Routing happens only when a deeplink came with the thank-you, and it uses the
                // selected category's type.
                deeplink?.let {
                    DeeplinkHelper.route(this@FeedbackActivity, deeplink, viewModel.selectedCategory.type)
                }
            }

            override fun onNegativeClick(from: Int) {}
        }, false, null, false).show()
    }

    override fun onFeedbackSubmitted(selectedId: String?, comment: String?, deeplink: DeeplinkModel?) {
        // A non-empty comment takes the full path in this order: loading on, prepareSubmit,
        // setComment, then submitFeedback with the deeplink. Otherwise only the selected id is
        // sent and the deeplink is not used.
        if (ViewUtils.isNotEmpty(comment)) {
            viewModel.setLoading(true)
            viewModel.prepareSubmit()
            viewModel.setComment(comment)
            viewModel.submitFeedback(deeplink)
        } else {
            viewModel.submitWithoutComment(selectedId)
        }
    }

    override fun showLoading() {
        bottomSheet?.showLoading()
    }

    override fun hideLoading() {
        bottomSheet?.hideLoading()
    }

    override fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?) {}

    /*
    * Result Handling
    * */
    private fun handleFeedbackResult(result: Resource<CustomerFeedbackResponseModel>) {
        when (result.status) {
            ResourceStatus.LOADING -> {
                bottomSheet?.showLoading()
            }
            ResourceStatus.SUCCESS -> {
                // A success without data or model changes nothing, not even the loading indicator.
                result.data?.customerFeedbackModel?.let { feedbackModel ->
                    if (bottomSheet != null) {
                        bottomSheet?.updateFeedback(feedbackModel)
                    } else
                        showFeedbackBottomSheet(feedbackModel)
                    bottomSheet?.hideLoading()
                }

            }
            ResourceStatus.ERROR -> {
                bottomSheet?.hideLoading()
                // An error closes the screen.
                finish()
            }
        }
    }

    private fun handleCategoriesResult(result: Resource<CategoryResponseModel>) {
        when (result.status) {
            ResourceStatus.LOADING -> {
                bottomSheet?.showLoading()
            }
            ResourceStatus.SUCCESS -> {
                // Uses the message and deeplink held by the view model. showThankYou dismisses the
                // sheet before it is told to hide loading.
                showThankYou(viewModel.message, viewModel.deeplink)
                bottomSheet?.hideLoading()
            }
            ResourceStatus.ERROR -> {
                // An error clears loading but keeps the screen and the sheet open.
                viewModel.setLoading(false)
                bottomSheet?.hideLoading()
            }
        }
    }


    private fun showFeedbackBottomSheet(data: CustomerFeedbackModel) {
        // The feedback id goes to the view model before the sheet is shown.
        viewModel.setFeedbackId(data.id)

        bottomSheet = CustomerFeedbackBottomSheet.newInstance(data)
        bottomSheet?.setCancellable(true)
        bottomSheet?.setListener(this)
        bottomSheet?.show(supportFragmentManager, "CustomerFeedbackBottomSheet")
    }


    /*
    * View model initialisation
    * */
    private fun observeViewModel() {
        // Both observers are tied to this activity's lifecycle.
        viewModel.feedbackResult.observe(this) { result ->
            handleFeedbackResult(result)
        }
        viewModel.categoriesResult.observe(this) { result ->
            handleCategoriesResult(result)
        }
    }

    private fun setupViewModel() {
        // Injection comes first because vmFactory is read on the next line.
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(CustomerFeedbackViewModel::class.java)
        observeViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)

        setupViewModel()
        // Runs after setupViewModel, so the observers exist before loading starts.
        viewModel.loadCategories()
    }
}
