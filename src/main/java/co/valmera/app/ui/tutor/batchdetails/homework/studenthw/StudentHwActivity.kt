/*
 * Shows one student's homework submission to a tutor and lets the tutor change its status, edit
 * remarks and attach photos, documents or voice notes before saving. onCreate reads three ids from
 * the intent, injects the presenter and asks it for the details; showStudentHwDetails then fills
 * the screen and sorts any existing remark attachments into photo, document and audio lists, each
 * shown by its own adapter. Status chips, the remarks watcher and attachment changes all go
 * through updateSaveButton or enableSaveButton, which set the saveEnabled flag that the save click
 * checks. Saving first uploads every attachment that has no URL through AttachmentUploadTask, then
 * sends a JSON request built from all three lists through the presenter. onStatusSaved shows a
 * dialog whose button finishes the screen with RESULT_OK.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import androidx.core.view.ViewCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes

import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkAttachmentAdapter
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentsAdapter
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentsAdapter.AttachmentListener

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import co.valmera.app.data.DataManager
import co.valmera.app.data.analytics.AnalyticsHelper
import co.valmera.app.ui.common.upload.AttachmentUploadTask
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2 as ConfirmDialog
import co.valmera.app.ui.common.utils.isValidPath
import co.valmera.app.ui.tutor.batch.homework.studenthw.StudentHwPresenter
import co.valmera.app.ui.tutor.batch.homework.studenthw.StudentHwView
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.PermissionResult
import co.valmera.app.utils.StorageHelper
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile

import kotlinx.android.synthetic.main.activity_student_hw.*

import java.io.File
import java.util.Locale

import javax.inject.Inject

/**
 * Acts as the presenter's StudentHwView, which receives details and save results, and as the
 * answers adapter's AttachmentListener.
 */
class StudentHwActivity : BaseActivity(),
    StudentHwView, AttachmentListener {

    /**
     * Running count of remark attachments, used to cap how many files the pickers may return. It
     * is set from the three adapters' item counts after loading, rises when a recording is kept,
     * and falls in the remove listeners.
     */
    private var attachmentCount = 0
    private var photosAdapter: HomeworkAttachmentAdapter? = null
    private var docsAdapter: HomeworkAttachmentAdapter? = null
    private var audioAdapter: HomeworkAttachmentAdapter? = null
    /**
     * Bottom sheet offering voice note, document and image; it is built once in setupAttachSheet
     * and shown from ll_attach.
     */
    private var attachSheet: BottomSheetDialog? = null


    /**
     * The real gate for saving: the save button's isEnabled is set true in every branch that
     * touches it, so the click handler checks this flag instead.
     */
    private var saveEnabled = false
    /**
     * Info sheet explaining the statuses, opened from iv_info.
     */
    private var statusSheet: BottomSheetDialog? = null
    /**
     * Wall-clock millis when recording started; stopRecording discards recordings that last 1000
     * ms or less.
     */
    private var recordStartTime: Long = 0
    /**
     * Recorder that is live between startRecording and stopRecording; stopRecording sets it back
     * to null.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Becomes true only after prepare() and start() succeed, so a finger lift after a failed start
     * does not call stopRecording.
     */
    private var isRecording = false
    /**
     * Animation view taken from the most recently shown recording dialog.
     */
    private var recordingAnimation: LottieAnimationView? = null
    /**
     * Attachment for the recording in progress, holding only its local file path; stopRecording
     * adds it to the audio list unless the take was too short.
     */
    private var currentRecording: Attachment? = null

    /**
     * Set by getActivityComponent().inject in injectAndAttach; it stays uninitialized when
     * onCreate exits early, which is why onDestroy checks isInitialized.
     */
    @Inject
    lateinit var presenter: StudentHwPresenter<StudentHwView>

    /**
     * Handed to AttachmentUploadTask for both the first upload and the retry.
     */
    @Inject
    lateinit var dataManager: DataManager

    /**
     * Lists the student's answer files; it starts empty and is filled by updateList once details
     * arrive.
     */
    private var answersAdapter: AttachmentsAdapter? = null
    /**
     * Id of this student's submission, sent with the details fetch, the reminder and the save.
     */
    private var studentHwId: Int = 0
    /**
     * Id of the assignment itself, sent alongside studentHwId in every presenter call.
     */
    private var hwId: Int = 0
    /**
     * Combined cap across the photo, document and audio lists, checked before opening the sheet,
     * the pickers and the recorder.
     */
    private var maxFiles = 20
    /**
     * Server status lowercased; it is the baseline updateSaveButton compares the chosen chip
     * against.
     */
    private var status = ""
    /**
     * Remarks as loaded from the server; updateSaveButton compares the current text against this
     * exactly, case included.
     */
    private var tutorRemarks = ""
    /**
     * Status currently chosen by the chips. It starts equal to status and is sent as "status" in
     * the save request.
     */
    private var selectedStatus = ""
    /**
     * Latest remarks text, kept current by the text watcher.
     */
    private var remarksText = ""
    /**
     * Image attachments. The activity adds and removes entries itself and then notifies
     * photosAdapter; an entry whose url is blank is a local file that has not been uploaded yet.
     */
    private var photoAttachments = ArrayList<Attachment>()
    /**
     * Document attachments, handled the same way as the photo list and notified through
     * docsAdapter.
     */
    private var docAttachments = ArrayList<Attachment>()
    /**
     * Audio attachments. This list also receives any loaded remark attachment that is neither an
     * image nor a document.
     */
    private var audioAttachments = ArrayList<Attachment>()
    /**
     * Starts at -1, but onCreate replaces it with the PARAM_BATCH_ID extra before anything reads
     * it.
     */
    private var batchId: Int = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_hw)

        // All three ids are required; if any extra is missing the screen closes before injection,
        // so nothing below runs.
        if (!intent.hasExtra("PARAM_STUDENT_HW_ID") || !intent.hasExtra("PARAM_HW_ID") || !intent.hasExtra(
                "PARAM_BATCH_ID"
            )
        ) {
            // finish() only schedules the close, so the toast still shows; the return keeps
            // injection, the view setup and the fetch from running.
            finish()
            showToast(R.string.error_loading_homework_try_again)
            return
        }
        // The hasExtra check above means these keys exist, so the 0 defaults are used only if an
        // extra is not an Int.
        studentHwId = intent.getIntExtra("PARAM_STUDENT_HW_ID", 0)
        hwId = intent.getIntExtra("PARAM_HW_ID", 0)
        batchId = intent.getIntExtra("PARAM_BATCH_ID", 0)

        // Injection must come before setupViews, which uses the presenter to build the adapters,
        // read the voice-note setting and start the fetch.
        injectAndAttach()
        setupViews()

    }

    private fun injectAndAttach() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupViews() {
        setupToolbar()
        presenter.setBatchId(batchId.toString())
        // The adapter starts with an empty list; showStudentHwDetails passes in the answers later,
        // and setIds hands it the assignment and submission ids.
        answersAdapter = AttachmentsAdapter(this, ArrayList(), batchId.toString(), this)
        answersAdapter?.setIds(hwId.toString(), studentHwId.toString())

        rv_answers.layoutManager = LinearLayoutManager(this)
        rv_answers.adapter = answersAdapter

        // Nested scrolling is switched off on the remarks field and all four lists, so they do not
        // take nested scroll events apart from the screen's outer scrolling.
        ViewCompat.setNestedScrollingEnabled(et_remarks, false)
        ViewCompat.setNestedScrollingEnabled(rv_answers, false)
        ViewCompat.setNestedScrollingEnabled(rv_attachments_photos, false)
        ViewCompat.setNestedScrollingEnabled(rv_attachments_docs, false)
        ViewCompat.setNestedScrollingEnabled(rv_attachments_audio, false)

        // The sheets and the three attachment adapters are created before the fetch starts,
        // because showStudentHwDetails dereferences the adapters with !!.
        setupAttachSheet()
        setupStatusSheet()
        setupAttachmentLists()
        presenter.fetchStudentHwDetails(hwId, studentHwId)
        // View more and view less swap visibility with each other and switch the answers adapter
        // between showing all items or fewer.
        tv_answers_view_more.setOnClickListener {
            tv_answers_view_more.visibility = View.GONE
            tv_answers_view_less.visibility = View.VISIBLE
            answersAdapter?.setShowAll(true)
        }
        tv_answers_view_less.setOnClickListener {
            tv_answers_view_more.visibility = View.VISIBLE
            tv_answers_view_less.visibility = View.GONE
            answersAdapter?.setShowAll(false)
        }
        // Each chip handler records its status, gives its own chip white text on a filled
        // background, resets the other two to black on an outlined background, then lets
        // updateSaveButton compare the choice with the loaded values.
        tv_submitted.setOnClickListener {
            selectedStatus = "submitted"
            ImageLoader.setTextColor(tv_submitted, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColor(tv_approved, "#000000", "#000000")
            ImageLoader.setTextColor(tv_rejected, "#000000", "#000000")
            tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
            tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveButton()
        }
        tv_approved.setOnClickListener {
            selectedStatus = "approved"
            ImageLoader.setTextColor(tv_approved, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColor(tv_submitted, "#000000", "#000000")
            ImageLoader.setTextColor(tv_rejected, "#000000", "#000000")
            tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
            tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveButton()
        }
        tv_rejected.setOnClickListener {
            selectedStatus = "rejected"
            ImageLoader.setTextColor(tv_rejected, "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColor(tv_approved, "#000000", "#000000")
            ImageLoader.setTextColor(tv_submitted, "#000000", "#000000")
            tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
            tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveButton()
        }
        // Every edit copies the text into remarksText and re-checks whether anything differs from
        // the loaded state.
        et_remarks.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                remarksText = text.toString()
                updateSaveButton()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        // While updateSaveButton has disabled the checkbox, because nothing has changed, tapping
        // the label leaves it checked.
        tv_notify_students.setOnClickListener {
            // Tapping the label toggles the checkbox
            if (cb_notify.isEnabled) {
                cb_notify.isChecked = !cb_notify.isChecked
            }
        }

        // Taps do nothing until saveEnabled is set. A rejection goes through a confirmation dialog
        // first, while any other status uploads and saves at once.
        btn_save_status.setOnClickListener {
            if (saveEnabled) {
                if (selectedStatus.equals("rejected",ignoreCase = true)) {
                    showRejectConfirmation()
                } else {
                    uploadAndSaveStatus()
                }
            }
        }
        ll_attach.setOnClickListener {
            // Clear focus and hide keyboard when opening attachment sheet
            clearRemarksFocus()

            // Check if the total number of photos, documents, and audio attachments reaches the limit
            if (photoAttachments.size + docAttachments.size + audioAttachments.size >= maxFiles) {
                // If the limit is reached, show a message saying the maximum number of files is 20
                showToast(R.string.cant_add_more_than_20_file)
            } else {
                // If within the limit, show the attachment sheet
                attachSheet?.show()
            }
        }
        // Logs an analytics event first, then asks the presenter to send the submit reminder for
        // this student.
        ll_remind_submit.setOnClickListener {
            trackAssignmentEvent("Assignment remind to submit", batchId, hwId, studentHwId)
            presenter.remindToSubmit(hwId, studentHwId)
        }
        iv_info.setOnClickListener {
            statusSheet?.show()
        }

    }

    private fun clearRemarksFocus() {
        et_remarks.clearFocus() // Clear the EditText focus
        hideKeyboard() // Hide keyboard for et_remarks
    }

    /**
     * Makes the details container visible even when the detail is null, then fills the header,
     * answers, submission date, remarks, status badge and per-status layout, and finally sorts the
     * remark attachments into the three lists.
     */
    override fun showStudentHwDetails(assignmentStudentDetail: AssignmentStudentDetail?) {
        ll_details_view.visibility = View.VISIBLE
        assignmentStudentDetail?.let {
            ImageLoader.loadImage(iv_dp, it.imageUrl, it.studentName)
            tv_student_name.text = it.studentName
            it.answers?.let {
                // The heading shows the answer count. With fewer than 3 answers, for example 2,
                // both view more and view less are hidden; with 5 they keep their layout state.
                if (it.size > 0) {
                    tv_answer_heading.text = getString(R.string.answers_counts, it.size)
                    answersAdapter?.updateList(it)
                    if (it.size < 3) {
                        tv_answers_view_more.visibility = View.GONE
                        tv_answers_view_less.visibility = View.GONE
                    }
                } else {
                    tv_answers_view_more.visibility = View.GONE
                    tv_answers_view_less.visibility = View.GONE
                }
            }
            // The date label is set only when both timestamps are present. Both are numeric
            // strings; a deadline earlier than the submission time marks the submission late in
            // the alert colour. For example, deadline 1000 and submitted 2000 gives the late text,
            // while equal values count as on time.
            it.submittedOn?.let { submittedOn ->
                val submittedOnTime = submittedOn.toLong()
                it.submissionDate?.let { submissionDate ->
                    if (submissionDate.toLong() < submittedOnTime) {
                        tv_submitted_on.text =
                            getString(R.string.date_late_submission, DateUtils2.formatDate(submittedOnTime))
                        ImageLoader.setTextColor(tv_submitted_on, "#FF4058", "#FF4058")
                    } else {
                        tv_submitted_on.text = DateUtils2.formatDate(submittedOnTime)
                        ImageLoader.setTextColor(tv_submitted_on, "#DE000000", "#DE000000")
                    }
                }
            }

            // The loaded remarks become the baseline. setText fires the text watcher, which copies
            // them into remarksText and runs updateSaveButton before status and selectedStatus are
            // assigned below.
            tutorRemarks = it.tutorRemarks ?: ""
            et_remarks.setText(tutorRemarks)
            // Puts the cursor after the last character of the loaded remarks.
            et_remarks.setSelection(et_remarks.text.toString().length)
            // Lowercased with the default locale so the when branches below can match lowercase
            // keys; "Submitted" becomes "submitted".
            status = it.status?.lowercase(Locale.getDefault()) ?: ""
            // The server-supplied color string tints the status badge background, and
            // statusValueToShow is its label.
            ImageLoader.setDrawableColor(tv_hw_status.background, Color.parseColor(it.statusColor))
            tv_hw_status.text = it.statusValueToShow
            // Starting selectedStatus at the loaded status means updateSaveButton sees no change
            // until the tutor picks a different chip.
            selectedStatus = status

            // A status that matches none of the branches leaves every section at the visibility it
            // already had.
            when (status) {
                "not submitted" -> {
                    ll_save_status.visibility = View.GONE
                    ll_submitted_on.visibility = View.GONE
                    ll_answers.visibility = View.GONE
                    llShowPending.visibility = View.GONE
                    tv_no_attachments.visibility = View.VISIBLE
                    ll_remind_submit.visibility = View.GONE
                }

                "pending" -> {
                    ll_submitted_on.visibility = View.GONE
                    ll_answers.visibility = View.GONE
                    tv_no_attachments.visibility = View.VISIBLE
                    ll_remind_submit.visibility = View.VISIBLE
                    ll_save_status.visibility = View.GONE
                    llShowPending.visibility = View.GONE
                    if (assignmentStudentDetail.showOnPendingState == 1) {
                        llShowPending.visibility = View.VISIBLE
                        ll_save_status.visibility = View.VISIBLE
                        tv_answer_heading.visibility = View.GONE
                        tv_no_attachments.visibility = View.GONE
                    }
                }

                "submitted" -> {
                    ll_save_status.visibility = View.VISIBLE
                    ll_submitted_on.visibility = View.VISIBLE
                    ll_answers.visibility = View.VISIBLE
                    llShowPending.visibility = View.VISIBLE
                    tv_no_attachments.visibility = View.GONE
                    ll_remind_submit.visibility = View.GONE
                    tv_submitted.setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
                    ImageLoader.setTextColor(tv_submitted, "#FFFFFF", "#FFFFFF")
                    tv_submitted.text = it.statusValueToShow
                }

                "approved" -> {
                    ll_save_status.visibility = View.VISIBLE
                    ll_submitted_on.visibility = View.VISIBLE
                    ll_answers.visibility = View.VISIBLE
                    llShowPending.visibility = View.VISIBLE
                    tv_no_attachments.visibility = View.GONE
                    ll_remind_submit.visibility = View.GONE
                    tv_approved.setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
                    ImageLoader.setTextColor(tv_approved, "#FFFFFF", "#FFFFFF")
                    tv_approved.text = it.statusValueToShow

                }

                "rejected" -> {
                    ll_save_status.visibility = View.VISIBLE
                    ll_submitted_on.visibility = View.VISIBLE
                    ll_answers.visibility = View.VISIBLE
                    llShowPending.visibility = View.VISIBLE
                    tv_no_attachments.visibility = View.GONE
                    ll_remind_submit.visibility = View.GONE
                    tv_rejected.setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
                    ImageLoader.setTextColor(tv_rejected, "#FFFFFF", "#FFFFFF")
                    tv_rejected.text = it.statusValueToShow
                }
            }
            // Each loaded attachment is sorted by the type the presenter derives from its URL:
            // images go to photos, documents go to docs, and everything else goes to audio.
            it.remarksAttachments?.let {
                for (attachment in it) {
                    val type = presenter.getFileType(attachment.url)
                    if (FileUtils.isImage(type)) photoAttachments.add(attachment)
                    else if (FileUtils.isDocument(type)) docAttachments.add(attachment)
                    else audioAttachments.add(attachment)
                }
                photosAdapter?.notifyDataSetChanged()
                docsAdapter?.notifyDataSetChanged()
                audioAdapter?.notifyDataSetChanged()
                // The counter comes from the adapters, which were created in setupAttachmentLists.
                // For example, 2 images, 1 document and 1 other file give 2 + 1 + 1 = 4.
                attachmentCount =
                    photosAdapter!!.itemCount + docsAdapter!!.itemCount + audioAdapter!!.itemCount
            }
        }
    }

    override fun onDestroy() {
        // The view is detached before the base teardown. A screen closed for missing ids was never
        // injected, so it has no presenter to detach.
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow is handled as a back press.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        // The navigation icon is set before setSupportActionBar, and the title and up arrow are
        // then set through the support action bar.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(getString(R.string.assignment))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Builds the three attachment lists with identical settings. Each remove listener enables
     * saving, drops the item from its backing list and refreshes the adapter. The photo and
     * document listeners lower attachmentCount only for items whose id is not -1; the audio
     * listener lowers it on every removal.
     */
    private fun setupAttachmentLists() {

        rv_attachments_photos.setHasFixedSize(true)
        rv_attachments_photos.layoutManager = LinearLayoutManager(this)
        photosAdapter = HomeworkAttachmentAdapter(this, photoAttachments, presenter, false, true)
        rv_attachments_photos.adapter = photosAdapter
        photosAdapter?.setOnRemoveListener { attachment ->
            if (attachment != null && attachment.id != -1) attachmentCount--
            enableSaveButton()
            photoAttachments.remove(attachment)
            photosAdapter?.notifyDataSetChanged()
        }

        rv_attachments_docs.setHasFixedSize(true)
        rv_attachments_docs.layoutManager = LinearLayoutManager(this)
        docsAdapter = HomeworkAttachmentAdapter(this, docAttachments, presenter, false, true)
        rv_attachments_docs.adapter = docsAdapter
        docsAdapter?.setOnRemoveListener { attachment ->
            if (attachment != null && attachment.id != -1) attachmentCount--
            enableSaveButton()
            docAttachments.remove(attachment)
            docsAdapter?.notifyDataSetChanged()
        }

        rv_attachments_audio.setHasFixedSize(true)
        rv_attachments_audio.layoutManager = LinearLayoutManager(this)
        audioAdapter = HomeworkAttachmentAdapter(
            this, audioAttachments, presenter, false, true
        )
        rv_attachments_audio.adapter = audioAdapter
        audioAdapter?.setOnRemoveListener { attachment ->
            attachmentCount--
            enableSaveButton()
            audioAttachments.remove(attachment)
            audioAdapter?.notifyDataSetChanged()
        }

    }

    override fun onAttachmentClick(attachment: Attachment) {

    }

    /**
     * Builds the attachment sheet once. Every option dismisses the sheet before it starts its
     * permission flow, so the sheet never stays open behind a permission prompt or picker.
     */
    private fun setupAttachSheet() {
        attachSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)
        val llVoiceMemo = view.findViewById<LinearLayout>(R.id.ll_voice_memo)
        val llDoc = view.findViewById<LinearLayout>(R.id.ll_doc)
        val llImage = view.findViewById<LinearLayout>(R.id.ll_image)
        val btnCancel = view.findViewById<Button>(R.id.tv_cancel)
        val ivClose = view.findViewById<ImageView>(co.valmera.eca.R.id.iv_close)
        // The voice memo row becomes visible and clickable only when the presenter's voice-note
        // setting equals the feature toggle's YES value; otherwise it keeps its layout visibility.
        if (presenter.getVoiceNoteSetting().equals(AppConstants.FeatureToggle.YES.value)) {
            llVoiceMemo.visibility = View.VISIBLE
            llVoiceMemo.setOnClickListener {
                attachSheet?.dismiss()
                requestVoiceRecording()
            }
        }
        llDoc.setOnClickListener {
            attachSheet?.dismiss()
            requestDocPermission()
        }
        llImage.setOnClickListener {
            attachSheet?.dismiss()
            requestCameraPermission()
        }
        ivClose.setOnClickListener {
            attachSheet?.dismiss()
        }
        btnCancel.setOnClickListener {
            attachSheet?.dismiss()
        }
        attachSheet?.setContentView(view)
    }

    /**
     * Builds the read-only status legend sheet and tints the three sample chips with fixed
     * colours.
     */
    private fun setupStatusSheet() {
        statusSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_student_hw, null)
        val btnCancel = view.findViewById<Button>(R.id.tv_cancel)
        val ivClose = view.findViewById<ImageView>(co.valmera.eca.R.id.iv_close)
        val tvSubmitted = view.findViewById<TextView>(co.valmera.eca.R.id.tv_submitted)
        val tvApproved = view.findViewById<TextView>(co.valmera.eca.R.id.tv_approved)
        val tvRejected = view.findViewById<TextView>(co.valmera.eca.R.id.tv_rejected)
        ImageLoader.setDrawableColor(tvSubmitted.background, Color.parseColor("#B6F0FF"))
        ImageLoader.setDrawableColor(tvApproved.background, Color.parseColor("#B4F0BD"))
        ImageLoader.setDrawableColor(tvRejected.background, Color.parseColor("#FFC2C2"))
        btnCancel.setOnClickListener { statusSheet?.dismiss() }
        ivClose.setOnClickListener { statusSheet?.dismiss() }
        statusSheet?.setContentView(view)
        // Setting the peek height to the full display height lets the sheet open with all of its
        // content showing instead of partly collapsed.
        statusSheet?.behavior?.let {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val heightPixels = displayMetrics.heightPixels
            it.setPeekHeight(heightPixels, false)
        }
    }

    /**
     * If the chosen status matches the loaded one, ignoring case, and the remarks match exactly,
     * saving is turned off and the notify box is checked and locked. Otherwise saving is turned
     * on, except when the chosen status is pending, where nothing changes. For example, loaded
     * "submitted" and "Good": typing "Good!" enables saving, and deleting the "!" disables it
     * again. In the pending state, editing only the remarks changes nothing until a chip is
     * picked.
     */
    private fun updateSaveButton() {
        if (selectedStatus.equals(status, ignoreCase = true) && tutorRemarks.equals(
                remarksText,
                ignoreCase = false
            )
        ) {
            btn_save_status.isEnabled = true
            btn_save_status.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
            cb_notify.isChecked = true
            cb_notify.isEnabled = false
            saveEnabled = false
        } else if (!selectedStatus.equals("pending", ignoreCase = true)) {
            btn_save_status.isEnabled = true
            cb_notify.isEnabled =true
            saveEnabled = true
            btn_save_status.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * Collects local paths that still need uploading, in the order photos, audio, documents.
     */
    private fun getUnuploadedPaths(): ArrayList<String> {
        val attachments = arrayListOf<String>()
        attachments.addAll(collectUnuploadedPaths(photoAttachments))
        attachments.addAll(collectUnuploadedPaths(audioAttachments))
        attachments.addAll(collectUnuploadedPaths(docAttachments))
        return attachments
    }

    private fun collectUnuploadedPaths(list: ArrayList<Attachment>): ArrayList<String> {
        val paths = arrayListOf<String>()
        list.forEach {
            // A url that is blank after trimming marks a file that has not been uploaded yet; its
            // localPath is returned instead.
            if (TextUtils.isEmpty(it.url.trim())) paths.add(it.localPath)
        }
        return paths
    }

    /**
     * Puts an attachment returned by the upload task back in place: the file type is taken from
     * its localPath to pick the list, the first entry with the same localPath is found, and that
     * position and the new attachment go to the adapter's updateItem. The return leaves the whole
     * function after the first match. A type that is not image, document or audio matches nothing.
     */
    private fun replaceAttachmentInList(attachment: Attachment) {
        var type = presenter.getFileType(attachment.localPath)
        if (FileUtils.isImage(type)) photoAttachments.forEachIndexed { i, at ->
            if (at.localPath == attachment.localPath) {
                photosAdapter!!.updateItem(i, attachment)
                return
            }
        }
        else if (FileUtils.isDocument(type)) docAttachments.forEachIndexed { i, at ->
            if (at.localPath == attachment.localPath) {
                docsAdapter!!.updateItem(i, attachment)
                return
            }
        }
        else if (FileUtils.isAudio(type)) audioAttachments.forEachIndexed { i, at ->
            if (at.localPath == attachment.localPath) {
                audioAdapter!!.updateItem(i, attachment)
                return
            }
        }
    }

    private fun startRecording() {
        // If no audio file can be created, nothing happens and isRecording stays false, so the
        // finger lift is ignored.
        val file = StorageHelper.createAudioFile(this)
        if (file != null) {
            recorder = MediaRecorder().apply {
                // MediaRecorder requires the audio source before the output format, and the format
                // before the file and encoder, or it throws IllegalStateException; the order here
                // follows that.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(file.path)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setMaxDuration(300000)  // 5 minutes
                // Records mono AAC at a 48 kHz sample rate and a 16 kbit/s bit rate.
                setAudioEncodingBitRate(16000)
                setAudioSamplingRate(48000)
                try {
                    prepare()
                    start()
                    // These steps run only after start() succeeds, so a failed start leaves
                    // isRecording false and currentRecording unchanged.
                    recordStartTime = System.currentTimeMillis()
                    isRecording = true
                    currentRecording = Attachment().apply {
                        localPath = file.path
                    }
                    recordingAnimation?.playAnimation()

                    val vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                    // VibrationEffect exists from API 26 onwards; older devices use the deprecated
                    // duration-only call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(
                            VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
                        )
                    } else {
                        vibrator.vibrate(100)
                    }
                    showToast(R.string.recording_started)

                } catch (e: Exception) {
                    // On a prepare or start failure the recorder is released and the user sees a
                    // failure toast.
                    release()
                    showToast(R.string.recording_failed)
                    Log.e("AUDIO", "prepare() failed ${e.message}")
                }
            }
        }
    }

    /**
     * Turns saving on whenever it is off, without comparing against the loaded values; attachment
     * changes always count as edits through this path, even in the pending state.
     */
    private fun enableSaveButton() {
        if (!saveEnabled) {
            btn_save_status.isEnabled = true
            cb_notify.isEnabled =true
            saveEnabled = true
            btn_save_status.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    private fun stopRecording() {
        isRecording = false
        recordingAnimation?.cancelAnimation()
        // Vibrates with the duration-only call on every API level.
        val vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        vibrator.vibrate(100)
        try {
            // stop() and release() run inside the try, so an exception from stop() is printed
            // instead of escaping the touch handler; the recorder is then released in the catch.
            recorder?.apply {
                stop()
                release()
            }
            recorder = null
        } catch (exception: Exception) {
            exception.printStackTrace()
            recorder?.release()
            recorder = null
        }
        // Takes of 1000 ms or less are dropped. For example, pressed at 5000 ms and released at
        // 5800 ms gives 800 ms, so the toast shows and nothing is added to the list.
        if (System.currentTimeMillis() - recordStartTime <= 1000) {
            showToast(R.string.recording_too_short)
            currentRecording = null
        }
        // A kept recording joins the audio list, enables saving and raises attachmentCount by one.
        currentRecording?.let {
            audioAttachments.add(it)
            enableSaveButton()
            attachmentCount++
            audioAdapter?.notifyDataSetChanged()
            Toast.makeText(this, R.string.recording_completed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The permission result comes back through onPermissionResult as an AudioPermissionResult,
     * which opens the recording dialog once access is granted.
     */
    private fun requestVoiceRecording() {
        // Track the event when the voice note feature is clicked
        AppConstants.trackEvent("Voice Note Assignment")

        // Check if the total number of files (photos, documents, and audio) reaches the maximum allowed (20 files)
        if (photoAttachments.size + docAttachments.size + audioAttachments.size >= maxFiles) {
            // If reached, show a message saying the maximum number of files is 20
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            // If within the limit, proceed with the voice recording functionality

            // Check if the RECORD_AUDIO and WRITE_EXTERNAL_STORAGE permissions are granted
            if (hasPermission(android.Manifest.permission.RECORD_AUDIO) &&
                hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                // Permissions granted, show the recording dialog
                showRecordingDialog()
            } else {
                // Permissions not granted, request them
                requestPermission(
                    PermissionResult.AudioPermissionResult(
                        1019,
                        presenter.getPermissionList(
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    )
                )
            }
        }
    }

    /**
     * If write access is missing, the request comes back as a StoragePermissionResult and opens
     * the document picker once granted.
     */
    private fun requestDocPermission() {
        hideKeyboard() // Hide keyboard for the document option
        if (hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) openDocPicker()
        else requestPermission(
            PermissionResult.StoragePermissionResult(
                1018, presenter.getPermissionList(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        )
    }

    /**
     * Both camera and write access are needed; a missing one is requested as a
     * CameraPermissionResult, which opens the photo picker once granted.
     */
    private fun requestCameraPermission() {
        hideKeyboard() // Hide keyboard for the camera option
        if (hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(
                android.Manifest.permission.CAMERA
            )
        ) openPhotoPicker()
        else requestPermission(
            PermissionResult.CameraPermissionResult(
                1017,
                presenter.getPermissionList(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        )
    }

    /**
     * Each result type resumes the action that asked for it, or shows a message naming the missing
     * permission; the base class is called afterwards in every case.
     */
    override fun onPermissionResult(eventResult: PermissionResult) {
        when (eventResult) {
            is PermissionResult.CameraPermissionResult -> {
                if (eventResult.isGranted()) openPhotoPicker()
                else showMessage(getString(R.string.camera_storage_permission_required))
            }

            is PermissionResult.StoragePermissionResult -> {
                if (eventResult.isGranted()) openDocPicker()
                else showMessage(getString(R.string.storage_permission_required))
            }

            is PermissionResult.AudioPermissionResult -> {
                if (eventResult.isGranted()) {
                    showRecordingDialog()
                } else {
                    showMessage(getString(R.string.microphone_storage_permission_required))
                }
            }
        }
        super.onPermissionResult(eventResult)
    }

    /**
     * Press-and-hold recording: pressing starts, and lifting closes the dialog and stops, but only
     * if recording actually started. Each call builds a new dialog and replaces
     * recordingAnimation.
     */
    private fun showRecordingDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_dialog_audio_record)
        recordingAnimation = dialog.findViewById(R.id.lavVoice)
        val btnStartStopRecording = dialog.findViewById<Button>(R.id.btnStartStopRecording)
        btnStartStopRecording.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                }

                MotionEvent.ACTION_UP -> {
                    if (isRecording) {
                        if (dialog.isShowing) dialog.dismiss()
                        stopRecording()
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so the button still handles it as
            // usual.
            false
        }
        dialog.show()
    }

    /**
     * Uploading and saving start only after the tutor confirms; cancelling does nothing.
     */
    private fun showRejectConfirmation() {
        ConfirmDialog(
            this,
            1,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.reject_submission),
            getString(R.string.rejected_assignment_cant_be_resubmitted),
            getString(R.string.yes_reject),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(dialogId: Int) {
                    uploadAndSaveStatus()
                }

                override fun onNegativeClick(dialogId: Int) {}
            },
            true,
            getString(R.string.cancel_caps)
        ).show()
    }

    /**
     * Local files are uploaded first, and the save runs only when none fail. For example, with 3
     * local files: all 3 failing gives the all-failed dialog, 1 failing gives the count message,
     * and 0 failing saves. With no local files the request is sent at once.
     */
    private fun uploadAndSaveStatus() {
        var unuploadedAttachments = getUnuploadedPaths()
        if (unuploadedAttachments.size > 0) {
            // A file over the size limit blocks the whole upload with a toast.
            if (allFilesWithinSizeLimit(unuploadedAttachments)) {
                var selectedAttachmentCount = unuploadedAttachments.size
                AttachmentUploadTask(
                    this, unuploadedAttachments, dataManager,
                    object :
                        AttachmentUploadTask.UploadCallback {
                        override fun onComplete(attachmentsArray: ArrayList<Attachment>) {
                            val failedCount = countFailedUploads(attachmentsArray)
                            if (failedCount > 0) {
                                if (failedCount == selectedAttachmentCount) { // all failed
                                    this@StudentHwActivity.showUploadFailureDialog(
                                        failedCount,
                                        true
                                    )
                                } else { // some failed
                                    this@StudentHwActivity.showUploadFailureDialog(
                                        failedCount,
                                        false
                                    )
                                }
                            } else { // proceed
                                presenter.saveStudentHwStatus(
                                    this@StudentHwActivity.hwId,
                                    studentHwId,
                                    this@StudentHwActivity.buildSaveRequest()
                                )
                            }
                        }

                        override fun onCancel() {
                            this@StudentHwActivity.showToast(R.string.attachment_upload_cancelled)
                        }
                    }).show()
            } else {
                showToast(R.string.file_should_be_1kb_40mb)
            }
        } else { // proceed to save
            presenter.saveStudentHwStatus(hwId, studentHwId, buildSaveRequest())
        }
    }

    /**
     * Counts results whose isUploaded is 2 as failures. Every returned attachment, failed or not,
     * is written back into its list through replaceAttachmentInList.
     */
    private fun countFailedUploads(attachmentsArray: ArrayList<Attachment>): Int {
        var failedUploads = 0
        attachmentsArray.forEach {
            if (it.isUploaded == 2) failedUploads++
            replaceAttachmentInList(it)
        }
        return failedUploads
    }

    private fun allFilesWithinSizeLimit(attachmentsArray: ArrayList<String>): Boolean {
        attachmentsArray.forEach {
            var file = File(it)
            // Only paths that exist on disk are size-checked; a missing path passes this check.
            if (file.exists() && !ErrorLogger.isFileSizeValid(file)) return false
        }
        return true
    }

    /**
     * With allFailed set the message is a single string; otherwise the failure count is put in
     * front of the text. Try again runs uploadFilesAndSave, and dismiss does nothing.
     */
    private fun showUploadFailureDialog(failedCount: Int, allFailed: Boolean) {
        val message: String
        if (allFailed) message = getString(R.string.selected_files_failed_to_upload)
        else message = "$failedCount ${getString(R.string.x_files_failed_to_upload)}"
        ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            message,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(dialogId: Int) {
                    uploadFilesAndSave()
                }

                override fun onNegativeClick(dialogId: Int) {

                }
            },
            true,
            getString(R.string.dismiss),
            true
        ).show()
    }

    /**
     * The retry path recollects the paths that are still local, uploads them without the size
     * check, and reports any failure with the count message until every file succeeds or the user
     * dismisses.
     */
    private fun uploadFilesAndSave() {
        var unuploadedAttachments = getUnuploadedPaths()
        if (unuploadedAttachments.size > 0) {
            AttachmentUploadTask(
                this@StudentHwActivity, unuploadedAttachments, dataManager,
                object :
                    AttachmentUploadTask.UploadCallback {
                    override fun onComplete(attachmentsArray: ArrayList<Attachment>) {
                        val failedCount = countFailedUploads(attachmentsArray)
                        if (failedCount > 0) {
                            showUploadFailureDialog(failedCount, false)
                        } else { // proceed to save
                            presenter.saveStudentHwStatus(hwId, studentHwId, buildSaveRequest())
                        }
                    }

                    override fun onCancel() {
                        showToast(R.string.attachment_upload_cancelled)
                    }
                }).show()
        } else { // proceed to save
            presenter.saveStudentHwStatus(hwId, studentHwId, buildSaveRequest())
        }
    }

    private fun openDocPicker() {
        // Check if the sum of photoAttachments, docAttachments, and audioAttachments reaches the maximum
        if (photoAttachments.size + docAttachments.size + audioAttachments.size >= maxFiles) {
            // If the limit is reached, show a message saying the maximum number of files is 20
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            // The existing photos and documents are passed as preselected, so the picker shows
            // them as chosen and the result reflects any deselections.
            val selectedUris = arrayListOf<Uri?>()
            selectedUris.addAll(FileUtils.getUris(photoAttachments))
            selectedUris.addAll(FileUtils.getUris(docAttachments))

            // Open document picker if the sum is within the limit
            FilePickerBuilder.instance.setMaxCount(maxFiles - attachmentCount)
                .setSelectedFiles(selectedUris)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true).sortDocumentsBy(SortingTypes.NAME).pickFile(this)
        }
    }

    private fun openPhotoPicker() {
        // Check if the total number of files (photoAttachments + docAttachments + audioAttachments)
        // reaches the maximum allowed (20 files)
        if (photoAttachments.size + docAttachments.size + audioAttachments.size >= maxFiles) {

            // If the limit is reached, show a message saying the maximum number of files is 20
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            // The picker result arrives in onActivityResult, whose photo branch skips photos that
            // are already attached.
            val selectedUris = arrayListOf<Uri?>()

            // Add all selected photos and documents to the list of already selected URIs
            selectedUris.addAll(FileUtils.getUris(photoAttachments))
            selectedUris.addAll(FileUtils.getUris(docAttachments))

            // Set up and open the photo picker with a limit set to the remaining slots
            FilePickerBuilder.instance.setMaxCount(maxFiles - attachmentCount)
                .setSelectedFiles(selectedUris)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true).sortDocumentsBy(SortingTypes.NAME).pickPhoto(this)
        }
    }


    /**
     * Sends the chosen images to the drawing editor under FILE_PATHS_LIST; its result comes back
     * to the 12345 branch of onActivityResult with EDITED_IMAGE_PATHS.
     */
    private fun openDoodleEditor(imagePathsList: ArrayList<SelectedFile>) {
        val intent = Intent(this, DoodleActivity::class.java)
        intent.putParcelableArrayListExtra("FILE_PATHS_LIST", imagePathsList)
        startActivityForResult(intent, 12345)
    }

    /**
     * sendSMS comes from the notify box, remarks are read straight from the field, and status is
     * the chosen chip. Attachments are listed in the order photos, audio, documents; each carries
     * its url and filename, plus its id only when it has a server id, meaning not -1.
     */
    private fun buildSaveRequest(): JsonObject {
        val attachments = getAllAttachments()
        val request = JsonObject()
        request.addProperty("sendSMS", cb_notify.isChecked)
        request.addProperty("remarks", et_remarks.text.toString())
        request.addProperty("status", selectedStatus)
        val array = JsonArray()
        attachments.forEach {
            val attachmentObject = JsonObject()
            if (it.id != -1) attachmentObject.addProperty("id", it.id)
            attachmentObject.addProperty("attachment", it.url)
            attachmentObject.addProperty("filename", it.fileName)
            array.add(attachmentObject)
        }
        request.add("remarkAttachments", array)
        return request
    }

    private fun getAllAttachments(): ArrayList<Attachment> {
        val attachments = arrayListOf<Attachment>()
        attachments.addAll(photoAttachments)
        attachments.addAll(audioAttachments)
        attachments.addAll(docAttachments)
        return attachments
    }

    /**
     * Handles three results: the document picker, the photo picker, and the drawing editor.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            234 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The string list is read only to check that the result is not empty; the URIs
                    // themselves are read as a Parcelable list.
                    val docs = intent.getStringArrayListExtra("SELECTED_DOCS")
                    if (!docs.isNullOrEmpty()) {
                        val selectedDocsUris =
                            intent.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")!!
                        // Only URIs the presenter classifies as documents are kept, since the
                        // picker was also preselected with photos.
                        val selectedDocsTemp = hashSetOf<Uri>()
                        selectedDocsUris.forEach {
                            val fileExt =
                                presenter.getFileType(FileUtils.getPath(this, it.toString()))
                            if (FileUtils.isDocument(fileExt)) selectedDocsTemp.add(it)
                        }
                        val unselectedDocs = arrayListOf<Attachment>()
                        // Reconciles the list with the new selection. Entries without a localPath
                        // came from the server and are kept. Local entries still selected are kept
                        // and removed from the set; local entries that were deselected are
                        // dropped. For example, holding local A and B while the picker returns B
                        // and C drops A, keeps B and adds C.
                        docAttachments.forEach {
                            if (TextUtils.isEmpty(it.localPath)) return@forEach
                            if (selectedDocsTemp.contains(it.pathUri)) selectedDocsTemp.remove(it.pathUri)
                            else unselectedDocs.add(it)
                        }
                        docAttachments.removeAll(unselectedDocs)
                        selectedDocsTemp.forEach {
                            docAttachments.add(FileUtils.createAttachment(it.toString(), this))
                            enableSaveButton()
                        }
                        docsAdapter?.notifyDataSetChanged()
                    }
                }
            }
            233 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    val photos = intent.getStringArrayListExtra("SELECTED_PHOTOS")
                    if (!photos.isNullOrEmpty()) {
                        val selectedPhotoUris =
                            intent.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                        // Only image URIs are kept, and any already attached as a valid local
                        // photo are removed from the set, so the drawing editor receives only new
                        // images, possibly none.
                        val selectedPhotosTemp = hashSetOf<Uri>()
                        selectedPhotoUris?.forEach {
                            val fileExt =
                                presenter.getFileType(FileUtils.getPath(this, it.toString()))
                            if (FileUtils.isImage(fileExt)) selectedPhotosTemp.add(it)
                        }
                        photoAttachments.forEach {
                            if (isValidPath(it.localPath) && selectedPhotosTemp.contains(it.pathUri))
                                selectedPhotosTemp.remove(it.pathUri)
                        }
                        val selectedFiles = ArrayList<SelectedFile>()
                        selectedPhotosTemp.forEach {
                            selectedFiles.add(
                                SelectedFile(
                                    File(
                                        FileUtils.getPath(
                                            this,
                                            it.toString()
                                        )
                                    ).absolutePath, it
                                )
                            )
                            enableSaveButton()
                        }
                        openDoodleEditor(selectedFiles)
                    }
                }
            }
            12345 -> {
                // A cancelled edit or an empty result changes nothing.
                if (resultCode != Activity.RESULT_OK || intent == null) return
                val newImagePathList: ArrayList<SelectedFile> =
                    intent.getParcelableArrayListExtra("EDITED_IMAGE_PATHS")!!
                if (newImagePathList.isEmpty()) return
                val moreImagesRequested = intent.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)
                // The editor can ask for more images. If permissions are missing they are
                // requested first; otherwise the photo picker reopens with the edited images
                // preselected.
                if (moreImagesRequested) { // more images requested
                    if (!hasPermission(Manifest.permission.CAMERA) || !hasPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        requestPermission(
                            PermissionResult.CameraPermissionResult(
                                1017, presenter.getPermissionList(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                            )
                        )
                    } else {
                        val selectedPaths: ArrayList<Uri> = ArrayList()
                        newImagePathList.forEach { file -> file.uri?.let { selectedPaths.add(it) } }
                        // Remaining slots are clamped at zero. For example, 18 attachments allow
                        // 2, and 21 allow 0.
                        val maxRemainingCount =
                            maxFiles - (audioAttachments.size + photoAttachments.size + docAttachments.size)
                        val maxFileCount = if (maxRemainingCount >= 0) maxRemainingCount else 0
                        FilePickerBuilder.instance
                            .setMaxCount(maxFileCount)
                            .setActivityTheme(R.style.FilePickerTheme)
                            .enableCameraSupport(true)
                            .setSelectedFiles(selectedPaths)
                            .sortDocumentsBy(SortingTypes.NONE)
                            .pickPhoto(this)
                    }
                } else {
                    // The edited images are added as new photo attachments built from each file
                    // path.
                    newImagePathList.forEach {
                        photoAttachments.add(
                            FileUtils.createAttachment(
                                it.path.toString(), this
                            )
                        )
                    }
                    photosAdapter?.notifyDataSetChanged()
                }
            }
        }

    }

    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * View callback from the presenter; it closes the screen with RESULT_OK without showing the
     * saved dialog.
     */
    override fun onRequestSuccess() {
        finishWithResult()
    }


    /**
     * Shows only a dismiss button, and tapping it closes the screen with RESULT_OK.
     */
    private fun showStatusSavedDialog() {
        ConfirmDialog(
            this,
            1,
            R.drawable.ic_blue_circle_tick,
            getString(R.string.assignment_status_saved),
            getString(R.string.status_of_student_assignment_saved),
            getString(R.string.dismiss),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(dialogId: Int) {
                    finishWithResult()
                }

                override fun onNegativeClick(dialogId: Int) {

                }
            },
            false,
            "",
            false
        ).show()
    }

    override fun onStatusSaved() {
        // A rejection is logged only after the save has succeeded.
        if (selectedStatus.equals("rejected", ignoreCase = true)) {
            // Track the rejection of the assignment
            trackAssignmentEvent("Student assignment rejected", batchId, hwId, studentHwId)
        }
        showStatusSavedDialog()
    }

    /**
     * Any exception from the analytics call is handed to ErrorLogger rather than thrown, so
     * tracking cannot interrupt the reminder or the saved dialog.
     */
    private fun trackAssignmentEvent(action: String, batchId: Int, assignmentId: Int, studentId: Int) {
        try {
            val eventParams = HashMap<String, Any>()
            eventParams["ACTION"] = action
            eventParams["batchId"] = batchId
            eventParams["assignmentId"] = assignmentId
            eventParams["Student Id"] = studentId

            AnalyticsHelper.logEvent(eventParams, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    companion object
}
