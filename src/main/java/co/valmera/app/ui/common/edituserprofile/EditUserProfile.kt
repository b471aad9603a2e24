/*
 * Lets the user edit one profile section, received as a parcelable in the launching intent, and
 * return the edited copy when saving succeeds. onCreate reads the section, attaches the presenter
 * and builds a SubSectionAdapter over its sub-section rows. The adapter reports edits, clears and
 * upload taps back through the EditUserProfileView callbacks, and picker results land in
 * onActivityResult; all of these write into the shared sectionData list. Saving first validates
 * the editable rows, then runs SaveSectionTask, and onProfileSaved sends the edited section back
 * to the caller.
 */
package co.valmera.app.ui.common.edituserprofile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.URLUtil
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.data.analytics.AnalyticsTracker
import co.valmera.app.ui.common.utils.hasText
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.utils.decoration.SpacingItemDecoration
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.common.profile.SaveSectionTask
import co.valmera.app.ui.common.profile.SubSectionAdapter
import co.valmera.app.ui.common.profile.EditUserProfileView
import co.valmera.app.ui.common.userprofile.ProfilePresenter
import co.valmera.app.utils.AppConstants.FeatureToggle
import co.valmera.app.utils.AppConstants.FieldType
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.StorageHelper
import co.valmera.app.utils.StringUtils
import kotlinx.android.synthetic.main.activity_edit_user_profile.*
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import java.io.File
import java.util.HashMap
import javax.inject.Inject

class EditUserProfile : BaseActivity(), EditUserProfileView {

    companion object {
        /**
         * Intent keys and request codes; paramsDataExtra is used both as the intent key of the
         * wrapping Bundle and as the key of the section inside that Bundle.
         */
        const val userIdExtra = "USER_ID"
        /**
         * Request code passed with the storage permission request made before a file is opened.
         */
        const val storageRequestCode = 2345
        const val alternateRequestCode = 2346
        const val paramsDataExtra = "PARAMS_DATA"
        const val paramsPositionExtra = "PARAMS_POSITION"
    }

    @Inject
    lateinit var presenter: ProfilePresenter<EditUserProfileView>
    /**
     * Working copy of the section. Edits, clears and picked files are written into its subSections
     * list, and this object is what onProfileSaved returns.
     */
    private var sectionData: InfoAdapterModel? = null
    /**
     * matches() must cover the whole string, so "ABCDE1234F" passes but "abcde1234f" or
     * "ABCDE1234FX" fails.
     */
    val panPattern: Regex = "[A-Z]{5}[0-9]{4}[A-Z]".toRegex()
    lateinit var adapter: SubSectionAdapter

    /**
     * The request code is used directly as the index into subSections, so a picker result updates
     * the row at that position.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && resultCode == Activity.RESULT_OK) {
            // Uses the photo list if present and otherwise the document list; only the last URI is
            // kept, so with several picks the final one wins.
            val result = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                ?: data.getParcelableArrayListExtra("SELECTED_DOCS")
            val item = sectionData?.subSections?.get(requestCode)
            if (result?.size != null && result.size > 0 && item != null) {
                // Stores a local path rather than the URI, and isUploadFile marks the row as
                // needing an upload when the section is saved.
                item.value = FileUtils.getPath(this, result.last().toString())
                item.isUploadFile = true
                sectionData?.subSections!!.set(requestCode, item)
                adapter.notifyItemChanged(requestCode)
                showSuccess(getString(R.string.file_selected_successfully))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The section is nested inside a Bundle under the same key, the same shape that
        // onProfileSaved writes back.
        sectionData = intent.getBundleExtra(paramsDataExtra)?.getParcelable(paramsDataExtra)
        toolbar_title.text =
            String.format(getString(R.string.edit_section_name), sectionData?.sectionNameToShow)
        // Injection and presenter attachment must come before setupViews, because the adapter is
        // given this activity as its view.
        setupAttachPresenter()
        recyclerView.addItemDecoration(
            SpacingItemDecoration(
                resources.getDimension(R.dimen.ayp_16dp).toInt(),
                1
            )
        )
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.save)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else if (item.itemId == R.id.option_1) {
            // Only rows flagged editable are checked. Validation stops at the first failing row,
            // shows its error and returns true without saving.
            val clonedList = sectionData?.subSections?.filter {
                it.isValueEditable == FeatureToggle.YES.value
            }?.toList()
            clonedList?.let {
                for (dataItem in it) {
                    // A row with a value is checked against its type. An empty row fails only if
                    // it is mandatory.
                    if (!TextUtils.isEmpty(dataItem.value)) {
                        if (dataItem.type == FieldType.TEXT.value) {
                            if (dataItem.key.equals("aadhar_number", true)) {
                                // isDigitsOnly is reached only with a non-empty value, so
                                // "12345678901" passes this check but then fails the 12-length
                                // check below.
                                if (!TextUtils.isDigitsOnly(dataItem.value)) {
                                    showError(
                                        String.format(
                                            getString(R.string.sub_section_name_should_contain_digit),
                                            dataItem.subSectionName
                                        )
                                    )
                                    return true
                                }
                                if (dataItem.value?.length != 12) {
                                    showError(
                                        String.format(
                                            getString(R.string.sub_section_name_should_valid_length),
                                            dataItem.subSectionName
                                        )
                                    )
                                    return true
                                }
                            }
                            if (dataItem.key.equals("pan_number", true)) {
                                // Both the length and the pattern must hold. For example,
                                // "ABCD12345F" is 10 long but fails the pattern.
                                if (dataItem.value?.length != 10 || !panPattern.matches(
                                        dataItem.value.toString()
                                    )
                                ) {
                                    showError(
                                        String.format(
                                            getString(R.string.sub_section_name_should_valid),
                                            dataItem.subSectionName
                                        )
                                    )
                                    return true
                                }
                            }
                        } else if (dataItem.type == FieldType.EMAIL.value) {
                            if (!StringUtils.isValidEmail(dataItem.value)) {
                                showError(
                                    String.format(
                                        getString(R.string.sub_section_name_should_valid_email),
                                        dataItem.subSectionName
                                    )
                                )
                                return true
                            }
                        } else if (dataItem.type == FieldType.PERCENT.value) {
                            if (!StringUtils.isValidPercent(dataItem.value)) {
                                showError(
                                    String.format(
                                        getString(R.string.sub_section_name_should_percentage),
                                        dataItem.subSectionName
                                    )
                                )
                                return true
                            }
                        } else if (dataItem.type == FieldType.URL_LINK.value) {
                            // The value is trimmed first, so surrounding spaces alone do not make
                            // a link fail.
                            if (!URLUtil.isValidUrl(dataItem.value.toString().trim())) {
                                showError(
                                    getString(
                                        R.string.please_check_your_links_are_correct,
                                        dataItem.subSectionName
                                    )
                                )
                                return true
                            }
                        } else if (dataItem.type == FieldType.MOBILE.value) {
                            // Only rejects values that are blank after trimming, such as "   ".
                            // Any other content passes.
                            if (dataItem.value.toString().trim().isEmpty()) {
                                showError(
                                    String.format(
                                        getString(R.string.sub_section_name_should_valid_mobile),
                                        dataItem.subSectionName
                                    )
                                )
                                return true
                            }
                        }
                    } else if (dataItem.isMandatory == FeatureToggle.YES.value) {
                        showError(
                            String.format(
                                getString(R.string.sub_section_name_mandatory),
                                dataItem.subSectionName
                            )
                        )
                        return true
                    }
                }
            }

            // Bank details are confirmed in a dialog before saving
            if (sectionData?.sectionName != null) {
                // The section name is compared ignoring case; a match routes through the
                // confirmation dialog instead of saving at once.
                if (sectionData?.sectionName.equals("Bank Details", true)) {
                    onSaveClicked()
                } else {
                    showLoading()
                    runSaveTask()
                }
            } else {
                showLoading()
                runSaveTask()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the bank confirmation dialog. Only the positive button shows loading, logs the
     * analytics event and saves. The negative button leaves the screen as it is, with nothing
     * saved.
     */
    private fun onSaveClicked() {
        val dialog = ConfirmDialog2(
            this,
            3,
            R.drawable.ic_error_new,
            getString(R.string.confirm_bank_account_details),
            getString(R.string.please_cross_check_bank_account_details_added),
            getString(R.string.confirm_caps),
            object : ConfirmDialog2.ConfirmDialogListener {
                override fun onPositiveClick(from: Int) {
                    showLoading()
                    AnalyticsTracker.trackEvent("bank_details_save_click", HashMap(), this@EditUserProfile)
                    runSaveTask()
                }

                override fun onNegativeClick(from: Int) {

                }

            },
            true,
            getString(R.string.cancel_caps),
            true
        )
        dialog.show()
    }

    private fun setupViews() {
        // The description view is shown only when there is text, and its text is set only in that
        // case.
        tv_description.visibility = hasText(sectionData?.description).toVisibility()
        if (hasText(sectionData?.description)) {
            tv_description.text = sectionData?.description
        }
        // The adapter is created only when subSections is non-null. Later calls that use the
        // lateinit adapter depend on that having happened.
        sectionData?.subSections?.let {
            adapter = SubSectionAdapter(it, this, this)
            recyclerView.adapter = adapter
            // Setting the cache to the row count keeps rows that scroll off screen cached rather
            // than rebound.
            recyclerView.setItemViewCacheSize(it.size)
        }
    }

    private fun setupAttachPresenter() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Callback from the adapter that writes a row back into sectionData. With notifyAdapter false
     * the data is updated without rebinding the row.
     */
    override fun onItemUpdated(position: Int, item: InfoItemModel, notifyAdapter: Boolean) {
        sectionData?.subSections?.set(position, item)
        if (notifyAdapter) {
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Resets both the value and the upload flag, so the row no longer points at a picked file,
     * then rebinds it.
     */
    override fun clearItemValue(position: Int) {
        sectionData?.subSections?.get(position)?.let {
            it.value = ""
            it.isUploadFile = false
            sectionData?.subSections?.set(position, it)
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Opens the file only when storage permission is already held. Otherwise it only requests
     * permission with storageRequestCode and opens nothing in this call.
     */
    override fun onUploadClicked(item: InfoItemModel) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFileItem(item)
        } else {
            requestPermission(
                storageRequestCode,
                *presenter.buildPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    /**
     * The row value may be a local path or a remote location. An existing local file is opened
     * directly; otherwise the file name after the last "/" is looked up in app storage and
     * downloaded there if absent.
     */
    private fun openFileItem(item: InfoItemModel) {
        if (item.value.isNullOrEmpty()) {
            return
        }
        var file: File? = File(item.value.toString())
        if (file?.exists() == true) {
            FileUtils.openFile(this, file)
        } else {
            var path = StorageHelper.getRootPath(this)
            // For example, "files/docs/a.pdf" gives "a.pdf"; a value with no "/" is used whole,
            // since lastIndexOf returns -1.
            val newFileName = item.value.toString()
                .substring(item.value.toString().lastIndexOf("/") + 1)
            file = StorageHelper.getFile(this, newFileName)

            // A file already present in storage is opened without downloading. If getFile returns
            // null, the else branch opens nothing.
            if (file != null && !file.exists()) {
                showLoading()
                if (path != null) {
                    PRDownloader.download(item.value.toString(), path, newFileName).build()
                        .start(object : OnDownloadListener {
                            override fun onDownloadComplete() {
                                hideLoading()
                                // The downloaded file is looked up again by name after completion
                                // rather than reusing the earlier File object.
                                val mFile = StorageHelper.getFile(this@EditUserProfile, newFileName)
                                mFile?.let {
                                    FileUtils.openFile(this@EditUserProfile, it)
                                }
                            }

                            // On failure the loading state is cleared and a short toast is shown;
                            // nothing is retried.
                            override fun onError(error: Error) {
                                hideLoading()
                                Toast.makeText(
                                    this@EditUserProfile,
                                    getString(R.string.error_while_downloading_file),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                }
            } else {
                file?.let {
                    FileUtils.openFile(this, it)
                }
            }
        }
    }

    /**
     * Saves the whole sub-section list, not only the editable rows checked above, with the user id
     * from the intent or -1 when it is absent. Nothing runs when subSections is null.
     */
    private fun runSaveTask() {
        var task: AsyncTask<String, Void, Void>? = null
        sectionData?.subSections?.let {
            task = SaveSectionTask(it, presenter, intent.getIntExtra(userIdExtra, -1))
        }
        task?.execute()
    }

    /**
     * Wraps the edited section in a Bundle under paramsDataExtra, the shape onCreate reads, sets
     * it on the original intent and returns it with RESULT_OK before closing.
     */
    override fun onProfileSaved(response: BaseResponseModel) {
        val bundle = Bundle()
        bundle.putParcelable(paramsDataExtra, sectionData)
        intent.putExtra(paramsDataExtra, bundle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
