/*
 * Lets a user compose a notification and either create it or edit an existing one. The
 * notification has a title, a body, an optional banner image, a landing screen, recipients, an
 * optional schedule and an optional SMS copy. onCreate fills the form from a VIEW deep link, from
 * intent extras, or from a parcelled NotificationData that switches the screen into edit mode, and
 * only then wires the listeners. Child screens for the image library, photo picker, recipient
 * picker and landing picker report back through onActivityResult, which updates shared fields such
 * as attachmentUrl, attachmentName, isAttachmentUrl, the recipient lists and landingModel. On
 * send, buildNotificationJson serialises that state. The request goes to the presenter when the
 * image is already a URL, and to AttachmentUploadService otherwise, while body edits feed a
 * debounced stream that asks the presenter for an SMS count shown in the donut.
 */
package co.valmera.app.ui.common.notifications.create

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_create_notifications.*
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import co.valmera.app.data.analytics.AnalyticsLogger
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.rx.events.SendNotificationEvent
import co.valmera.app.ui.common.bottomSheet.BottomSheetListener
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDialogFragment
import co.valmera.app.ui.common.notifications.create.CreateNotificationsView
import co.valmera.app.ui.common.notifications.create.MvpPresenter
import co.valmera.app.ui.common.notifications.create.SmsInfoBottomSheet
import co.valmera.app.ui.common.recipients.adapter.RecipientAdapter
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.dialogs.pickers.DatePickerDialog
import co.valmera.app.ui.common.dialogs.timepicker.TimePickerFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.DeeplinkHelper
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.StringUtils
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.roundToInt

/**
 * Serves as the presenter's view, as the listener for removing recipient chips, and as the
 * listener for bottom-sheet choices. injectDependencies attaches the presenter.
 */
class CreateNotificationsActivity : BaseActivity(), CreateNotificationsView, RecipientAdapter.Listener, BottomSheetListener {

    @Inject
    lateinit var presenter: MvpPresenter<CreateNotificationsView>

    /**
     * Chip labels shown while creating, such as "3 Batch(s)" or "2 Course(s)", plus the
     * app-downloads name. onRecipientRemoved tells the groups apart by matching this text.
     * buildNotificationJson sends the labels joined with ", " as recipients.
     */
    private var recipientLabels = arrayListOf<String>()
    private var recipientAdapter: RecipientAdapter? = null
    /**
     * The chosen landing screen. It is set from the landing picker result (code 101) or parsed
     * from deeplinkForEdit. On send it is serialised back to JSON as deeplinkForEdit.
     */
    var landingModel: LandingModel? = null
    /**
     * The date and time picked for a scheduled send. setupViews creates it, so it is non-null from
     * then on. isPastTime checks this calendar, but scheduledAt in the JSON is parsed from the
     * label text, so every place that changes one also refreshes the other.
     */
    private var scheduleCalendar: Calendar? = null
    /**
     * Either "icon" or "text". The attachment listeners set it just before opening the bottom
     * sheet, so onBottomSheetItemSelected always finds it set; reading it before any sheet has
     * opened would throw for an uninitialised lateinit.
     */
    lateinit var clickFrom: String
    /**
     * These three flags are set only from a recipient picker result and cleared one by one in
     * onRecipientRemoved. For a new notification, validateAndSend sends only when at least one of
     * them is true.
     */
    private var isAppDownloadsSelected = false
    private var isBatchesSelected = false
    private var isCoursesSelected = false
    /**
     * Becomes true once onCreate finds NotificationData in the extras. It is assigned after
     * populateFromNotification returns, so it is still false during that call.
     */
    private var isEdit = false

    /**
     * Taken from the landing picker result; nothing else in this class reads it.
     */
    private var totalNotificationCount = 0

    /**
     * The ids match the two MyBottomSheetDTO items built in setupListeners: 0 opens the library
     * and 1 opens the upload path. Any other id does nothing.
     */
    override fun onBottomSheetItemSelected(dto: MyBottomSheetDTO, param: String?) {
        when(dto.id) {
            1 -> {
                handleUploadImageClick(clickFrom)
            }
            0 -> {
                handleSelectFromLibraryClick(clickFrom)
            }
        }
    }

    /**
     * The photo picker opens only when storage and camera permission are both already held.
     * Otherwise this call only requests them under code 346 and does not open the picker. The
     * event map records which case was taken and is sent in both cases.
     */
    private fun handleUploadImageClick(clickFrom: String) {
        val eventMap = hashMapOf<String, Any>()
        eventMap["isEdit"] = isEdit
        eventMap["clickFrom"] = clickFrom

        trackImageClick("Notification add image")
        AnalyticsLogger.trackEvent("Notifications_Add Image Upload Image click", HashMap(), this)
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            eventMap["cameraPermission"] = true
            openFilePicker()
        } else {
            eventMap["cameraPermission"] = false
            requestPermission(346, *presenter.getPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
        AnalyticsLogger.trackAction(this, eventMap)
    }

    private fun handleSelectFromLibraryClick(clickFrom: String) {
        val eventMap = hashMapOf<String, Any>()
        eventMap["isEdit"] = isEdit
        eventMap["clickFrom"] = clickFrom

        trackImageClick("Notification add image")
        AnalyticsLogger.trackEvent("Notifications_Add Image Select from Library click", HashMap(), this)
        // Opens a web view screen through DeeplinkHelper under request code 236. onActivityResult
        // reads the chosen image's URL and title from its "data" bundle.
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "UTIL_WEBVIEW"
        deeplinkModel.paramOne = "http://library.example/?token={hash}"
        startActivityForResult(DeeplinkHelper.buildIntent(this, deeplinkModel, presenter.getUserConfig().type), 236)
        AnalyticsLogger.trackAction(this, eventMap)
    }

    /**
     * True when the attachment is a remote URL, which covers a library pick, a deep link, an extra
     * or an edited notification. It is false for a local photo or for no image at all.
     * sendNotification uses it to choose between the presenter and the upload service.
     */
    private var isAttachmentUrl = false
    /**
     * The remote image URL, sent as imageUrl. It is empty when there is no image or when a local
     * photo was picked.
     */
    private var attachmentUrl = ""
    /**
     * Holds a file name for URL attachments, but the full local path after a photo pick. That path
     * is what the upload service receives in PARAM_PHOTOS.
     */
    private var attachmentName: String? = ""
    /**
     * Stream of body text. setupViews debounces it so that only the text standing 500 ms after the
     * last change is counted as SMS.
     */
    private var textSubject: PublishSubject<String>? = null
    /**
     * Subscription to the debounced stream, disposed in onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Attached to the body field only while the SMS box is checked, so count requests happen only
     * then.
     */
    private var textWatcher: TextWatcher? = null
    /**
     * Built once, from the first SMS count that carries info messages. Until then it is null, and
     * tapping the info label does nothing.
     */
    private var smsInfoSheet: SmsInfoBottomSheet? = null
    /**
     * Set only from the edited notification's message length. It is only reported by the SMS box
     * click event.
     */
    private var messageCount = 0

    /**
     * Server id of the notification being edited. It is passed to updateNotification, or to the
     * upload service as PARAM_ID.
     */
    private var notificationId: String? = null

    private val logTag = "CreateNotificationsActi"

    /**
     * Set for a logged-in VIEW launch, so that back navigation goes to LoginLandingActivity
     * instead of the previous screen. It is cleared once that happens.
     */
    private var isDeepLinkLaunch = false

    /**
     * Extra keys that onCreate reads when the screen is not opened by a VIEW deep link.
     */
    companion object {
        const val PARAM_NOTIFICATION_DATA = "PARAM_NOTIFICATION_DATA"
        const val PARAM_NOTIFICATION_TITLE_TEXT = "PARAM_NOTIFICATION_TITLE_TEXT"
        const val PARAM_NOTIFICATION_DETAIL_TEXT = "PARAM_NOTIFICATION_DETAIL_TEXT"
        const val PARAM_NOTIFICATION_BANNER_IMAGE_URL = "PARAM_NOTIFICATION_BANNER_IMAGE_URL"
    }

    /**
     * The presenter is used by the login check and the listeners, so onCreate calls this right
     * after setContentView and before anything reads the intent.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_notifications)

        injectDependencies()
        // Must come before the intent is read. It creates scheduleCalendar and the text watcher,
        // and populateFromNotification relies on both.
        setupViews()
        // A VIEW intent is a deep link, and the form is filled from its path segments. Segments
        // [a, b, Title, Body, img] fill the title, body and image. Three segments fill only the
        // title, four add the body, and any other count fills nothing.
        if (intent.action != null && intent?.action.equals(Intent.ACTION_VIEW)) {
            try {
                if (presenter.isLoggedIn()) {
                    val pathSegments = intent?.data?.pathSegments
                    val deeplinkParamSize = pathSegments?.size
                    if (deeplinkParamSize == 3) {
                        et_notification_title.setText(pathSegments!![2])
                    } else if (deeplinkParamSize == 4) {
                        et_notification_title.setText(pathSegments!![2])
                        et_notification_text.setText(pathSegments[3])
                    } else if (deeplinkParamSize == 5) {
                        et_notification_title.setText(pathSegments!![2])
                        et_notification_text.setText(pathSegments[3])
                        pathSegments[4]?.let {
                            if (it.isNotEmpty()) {
                                setImageAttachment(it.trim())
                            }
                        }
                    }
                    // Set for every segment count, including counts that fill nothing.
                    isDeepLinkLaunch = true
                } else {
                    // When not logged in, the screen goes to login and finishes. The rest of
                    // onCreate, including setupListeners, still runs on the finishing activity.
                    startActivity(Intent(this, LoginLandingActivity::class.java))
                    finish()
                }
            } catch (ex: Exception) {
                // Any failure while reading the link shows an error and closes the screen. The
                // return also skips setupListeners.
                ErrorLogger.logException(ex)
                showMessage(R.string.error_loading)
                finish()
                return
            }
        } else {
            if (intent.hasExtra(PARAM_NOTIFICATION_TITLE_TEXT)) {
                val title = intent.getStringExtra(PARAM_NOTIFICATION_TITLE_TEXT)
                et_notification_title.setText(title)
            }

            if (intent.hasExtra(PARAM_NOTIFICATION_DETAIL_TEXT)) {
                val detail = intent.getStringExtra(PARAM_NOTIFICATION_DETAIL_TEXT)
                et_notification_text.setText(detail)
            }

            if (intent.hasExtra(PARAM_NOTIFICATION_BANNER_IMAGE_URL)) {
                val imageUrl = intent.getStringExtra(PARAM_NOTIFICATION_BANNER_IMAGE_URL)
                imageUrl?.let {
                    if (it.isNotEmpty()) {
                        setImageAttachment(it.trim())
                    }
                }
            }

            // A NotificationData extra switches the screen to edit mode. The extras above are
            // applied first, so the notification's own non-empty type, message and valid image URL
            // replace whatever they set.
            if (intent.hasExtra(PARAM_NOTIFICATION_DATA) && intent.getParcelableExtra<NotificationData>(PARAM_NOTIFICATION_DATA) != null) {
                populateFromNotification(intent)
                isEdit = true
            }
        }
        // Runs after isEdit is settled, because setupListeners writes the current time into the
        // schedule label only when not editing.
        setupListeners()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        // This also closes the screen after a successful send, because onSuccess and the service
        // path both call it.
        if (isDeepLinkLaunch) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
            isDeepLinkLaunch = false
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Disposing prevents a pending debounced text from calling the presenter after the
        // activity is gone.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setupViews() {
        setupToolbar()
        // Starts with an empty list, laid out horizontally as chips. Labels arrive later from the
        // picker result or from the edited notification.
        recipientAdapter = RecipientAdapter(
            this,
            ArrayList(), true,
            this
        )
        rv_recipients.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL,
            false
        )
        rv_recipients.adapter = recipientAdapter
        scheduleCalendar = Calendar.getInstance()
        // Lets the multi-line body scroll inside its own box.
        et_notification_text!!.movementMethod = ScrollingMovementMethod()
        textSubject = PublishSubject.create()
        // debounce waits for a half-second pause. If "Hi" and then "Hi there" are typed within
        // that time, getSmsCount is called once, for "Hi there". Results are observed on the main
        // thread, where the presenter call is made. An error is printed and, as in any Rx stream,
        // ends the subscription.
        disposable = textSubject?.debounce(500, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Consumer<String> {
                @Throws(Exception::class)
                override fun accept(text: String) {
                    presenter.getSmsCount(text, "TYPE_CUSTOM_NOTIFICATION")
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(throwable: Throwable) {
                    throwable.printStackTrace()
                }
            })

        // The sheet stays null until a count with info messages arrives, so early taps show
        // nothing.
        sms_unit_info_tv?.setOnClickListener {
            smsInfoSheet?.show(supportFragmentManager, null)
        }

        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(text: Editable?) {
                val editText = text?.toString()

                // Blank text never reaches the subject. The donut resets to 0 at once, without a
                // count request.
                if (editText.isNullOrBlank()) {
                    donut_progress.progress = 0f
                    donut_progress.text = "0"
                } else {
                    textSubject?.onNext(editText)
                }
            }
        }
    }

    /**
     * Presenter callback carrying the SMS length and percentage for the last counted text. A null
     * detail is ignored.
     */
    override fun showSmsCount(smsCountDetail: SmsCountDetailModel?) {
        if (smsCountDetail == null) return

        // The donut updates only while the body is non-blank, so a late result for older text
        // cannot replace the 0 set when the body was cleared. The percentage is asserted non-null
        // here.
        if (!et_notification_text.text.isNullOrBlank()) {
            donut_progress.text = smsCountDetail.getSmsLength().toString()
            donut_progress.progress = smsCountDetail.getSmsPercentage()!!
        }
        // The info sheet is built only once. Info messages from later counts are not used.
        if (smsInfoSheet == null && !smsCountDetail.getInfoMessageList().isNullOrEmpty()) {
            smsInfoSheet = SmsInfoBottomSheet.newInstance(smsCountDetail.getInfoMessageList())
        }
    }

    private fun setupListeners() {

        // Both attachment entry points build the same two-item sheet. They differ only in
        // clickFrom, which analytics records.
        iv_add_attachment.setOnClickListener {

            clickFrom = "icon"
            val items = arrayListOf(
                MyBottomSheetDTO(
                    getString(R.string.label_select_from_library),
                    R.drawable.ic_image_gray,
                    0
                ),
                MyBottomSheetDTO(
                    getString(R.string.label_upload_image),
                    R.drawable.ic_upload_gray,
                    1
                )
            )
            val myBottomSheetDialogFragment = MyBottomSheetDialogFragment(supportFragmentManager, this, true)
            myBottomSheetDialogFragment.show(supportFragmentManager, "Select Upload Type")
            myBottomSheetDialogFragment.setItems(items)
        }

        tv_add_attachment.setOnClickListener {
            clickFrom = "text"
            val items = arrayListOf(
                MyBottomSheetDTO(
                    getString(R.string.label_select_from_library),
                    R.drawable.ic_image_gray,
                    0
                ),
                MyBottomSheetDTO(
                    getString(R.string.label_upload_image),
                    R.drawable.ic_upload_gray,
                    1
                )
            )
            val myBottomSheetDialogFragment = MyBottomSheetDialogFragment(supportFragmentManager, this, true)
            myBottomSheetDialogFragment.show(supportFragmentManager, "Select Upload Type")
            myBottomSheetDialogFragment.setItems(items)
        }

        // Opens the chained date and time pickers that write scheduleCalendar and the label.
        ll_btn_schedule_later.setOnClickListener {
            onSelectDateTimeClicked()
        }

        // For a new notification the label starts at the current time. In edit mode,
        // populateFromNotification has already set the label from scheduledAt.
        if (!isEdit) {
            tv_data_time_schedule.text =
                DateUtils2.formatDateTime(Calendar.getInstance().time.time)
        }

        // In create mode, turning scheduling on resets both the calendar and the label to now,
        // discarding an earlier pick; in edit mode the loaded schedule is kept. Turning it off
        // only hides the row, and buildNotificationJson then sends an empty scheduledAt.
        sw_later_schedule?.setOnCheckedChangeListener { buttonView, isChecked ->

            val eventMap = hashMapOf<String, Any>()
            eventMap["isEdit"] = isEdit
            eventMap["isChecked"] = isChecked
            if (isChecked) {
                trackImageClick("Notif schedule click")

                b_done.text = getString(R.string.schedule)
                ll_schedule_later.visibility = View.VISIBLE

                if (!isEdit) {
                    scheduleCalendar = Calendar.getInstance()
                    scheduleCalendar?.let {
                        tv_data_time_schedule.text = DateUtils2.formatDateTime(it.time.time)
                    }
                }
            } else {
                b_done.text = getString(R.string.send)
                ll_schedule_later.visibility = View.GONE
            }

            AnalyticsLogger.trackScheduleToggle(this, eventMap)
        }

        // Opens the landing picker under code 101 and passes the current model, if there is one,
        // so the picker can show it.
        llLandingContainer?.setOnClickListener {
            val eventMap = hashMapOf<String, Any>()
            eventMap["isEdit"] = isEdit
            val landingActivity = Intent(this, LandingActivity::class.java)
            if (landingModel != null) {
                eventMap["selectedScreen"] = landingModel!!.screenName.toString()
                landingActivity.putExtra("param_landing_model", landingModel)
            } else {
                eventMap["selectedScreen"] = "None"
            }
            AnalyticsLogger.trackLandingClick(this, eventMap)
            startActivityForResult(landingActivity, 101)
        }
        // Both the row and the plus icon open the same picker. Only the icon logs the current chip
        // count.
        ll_select_recipients.setOnClickListener {
            openRecipientPicker()
        }

        iv_add_recipient.setOnClickListener {
            val eventMap = hashMapOf<String, Any>()
            eventMap["isEdit"] = isEdit
            recipientAdapter?.let {
                eventMap["selectedCount"] = it.itemCount
            }
            AnalyticsLogger.trackRecipientsClick(this, eventMap)
            openRecipientPicker()
        }
        // Creating needs at least one recipient label, while editing skips the check because
        // recipients cannot change there. In create mode, labels are only added or removed
        // together with their flags, so a non-empty list means validateAndSend will find a flag
        // set.
        b_done.setOnClickListener {
            trackImageClick("Notification send click")
            if (!isEdit) {
                if ((recipientLabels?.size ?: 0) > 0) {
                    validateAndSend()
                } else {
                    showError(getString(R.string.select_atleast_one_recipient))
                }
            } else {
                validateAndSend()
            }
        }

        // Click listener used only for analytics. The checked-state listener below does the actual
        // work.
        cb_send_sms_homework_old.setOnClickListener {
            val eventMap = hashMapOf<String, Any>()
            eventMap["msgLength"] = et_notification_text.text.toString().length
            eventMap["msgCount"] = messageCount

            eventMap["isNotificationEdit"] = isEdit
            AnalyticsLogger.trackMessageCount(this, eventMap)
        }

        // Checking shows the SMS views, requests a count for the current text straight away, and
        // attaches the watcher for later edits. Unchecking hides the views and detaches the
        // watcher, so no further counts are requested.
        cb_send_sms_homework_old?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                sms_unit_info_tv?.visibility = View.VISIBLE
                donut_progress?.visibility = View.VISIBLE

                presenter.getSmsCount(
                    et_notification_text.text.toString(),
                    "TYPE_CUSTOM_NOTIFICATION"
                )
                et_notification_text?.addTextChangedListener(textWatcher)
            } else {
                sms_unit_info_tv?.visibility = View.GONE
                donut_progress?.visibility = View.GONE

                et_notification_text?.removeTextChangedListener(textWatcher)
            }
        }
        // Set after the listener is attached, so any change from the current state runs it. In
        // edit mode, populateFromNotification ran earlier and may have checked the box; this line
        // then applies the user's smsEnabled setting over it.
        cb_send_sms_homework_old.isChecked = ViewUtils.toBoolean(presenter.getUserData().smsEnabled)
    }

    /**
     * The title needs at least 3 characters: "Hey" passes, "Hi" does not. A landing screen must
     * then be chosen. The API tag tells the upload service whether to create or edit.
     */
    private fun validateAndSend() {
        if (TextUtils.isEmpty(et_notification_title.text) || et_notification_title.text.toString().length <= 2) {
            showError(getString(R.string.enter_title_min_3_char))
        } else if (isAppDownloadsSelected || isBatchesSelected || isCoursesSelected || isEdit) {
            if (TextUtils.isEmpty(tvLanding.text)) {
                showError(getString(R.string.select_landing_screen))
            } else if (isEdit) {
                sendNotification("API_CREATE_EDIT_NEW_NOTIFICATION")
            } else {
                sendNotification("API_CREATE_NEW_NOTIFICATION")
            }
        }
    }

    /**
     * Clearing focus before the dialogs open keeps the keyboard from covering them.
     */
    private fun clearFocusAndHideKeyboard() {
        et_notification_text.clearFocus()
        et_notification_title.clearFocus()
        hideKeyboard()
    }

    /**
     * Called only when the attachment is a URL, so no upload is needed. In edit mode RESULT_OK is
     * set right away; closing the screen is left to onSuccess.
     */
    private fun submitNotification() {
        if (isEdit) {
            presenter.updateNotification(buildNotificationJson(), notificationId)
            setResult(RESULT_OK)
        } else {
            presenter.createNotification(buildNotificationJson())
        }
    }

    /**
     * Presenter callback after a successful create or update. Back navigation closes the screen,
     * or returns to login after a deep-link launch.
     */
    override fun onSuccess() {
        onBackPressed()
    }

    /**
     * The past-time check applies only while the switch is on; a past time shows a toast and
     * nothing is sent. Otherwise a URL attachment goes straight to the presenter. A local photo,
     * or no image at all, goes to AttachmentUploadService together with the JSON and API tag, and
     * the screen closes at once.
     */
    private fun sendNotification(apiTag: String) {
        if (scheduleCalendar != null) {
            if (sw_later_schedule.isChecked && presenter.isPastTime(scheduleCalendar as Calendar)) {
                showToast(getString(R.string.notification_time_should_after_current_time))
            } else {
                if (isAttachmentUrl) {
                    submitNotification()
                } else {
                    val intent = Intent(this, AttachmentUploadService::class.java)
                    val bundle = Bundle()
                    // PARAM_PHOTOS carries the local path only when one is set. With no image the
                    // bundle has no photos entry.
                    if (!TextUtils.isEmpty(attachmentName)) {
                        val paths: ArrayList<String> = arrayListOf(attachmentName!!)
                        bundle.putStringArrayList("PARAM_PHOTOS", paths)
                    }
                    if (isEdit) {
                        bundle.putString("PARAM_ID", notificationId)
                    }
                    // The service reads the title, tag, JSON and optional id from this bundle. It
                    // is wrapped under PARAM_BUNDLE.
                    bundle.putString("PARAM_NOTIF_TITLE", getString(R.string.sending_notification))
                    bundle.putString("PARAM_API_TAG", apiTag)
                    bundle.putString("PARAM_JSON_OBJECT", buildNotificationJson())
                    intent.putExtra("PARAM_BUNDLE", bundle)
                    startService(intent)
                    showMessage(R.string.sending_notification_check_notification_for_details)
                    val eventParams = hashMapOf<String, Any>("tutor_id" to presenter.getUserData().tutorId,
                            "screen_name" to "notification")
                    EventTracker.trackEvent("send_notification_click", eventParams, this)
                    setResult(RESULT_OK)
                    onBackPressed()
                }
                (applicationContext as ValmeraApplication).getEventBus().send(SendNotificationEvent())
            }
        }
    }

    /**
     * Returns the text after the last '/': "a/b/photo.jpg" gives "photo.jpg". A string without '/'
     * gives lastIndexOf -1, so substring(0) returns it whole.
     */
    fun getFileName(attachment: String): String {
        return attachment.substring(attachment.lastIndexOf("/") + 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Result of the library web view. Only an imgUrl beginning with "https" is used. Any
            // other value, or a cancelled result, leaves the current attachment as it was.
            236 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val bundle = data.getBundleExtra("data")
                    val img = bundle?.getString("imgUrl")
                    val imgFileName = bundle?.getString("imgTitle")
                    if (img?.startsWith("https") == true) {
                        layout_image_atttach.visibility = View.VISIBLE
                        layout_image_atttach.findViewById<ImageView>(R.id.iv_download_attachment).visibility = View.GONE
                        ll_image_resolution_incorrect.visibility = View.GONE
                        // A library image is shown as the correct resolution without being
                        // decoded.
                        ll_image_resolution_correct.visibility = View.VISIBLE
                        val imageUrl = img.trim()
                        val imgName = imgFileName?.trim()
                        attachmentUrl = imageUrl
                        attachmentName = imgName
                        isAttachmentUrl = true
                        Glide.with(baseContext).load(imageUrl).into(layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment))
                        layout_image_atttach.findViewById<ProgressBar>(R.id.pb_downloading).visibility = View.GONE
                        layout_image_atttach.findViewById<TextView>(R.id.tv_attachment).text = imgName
                        layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
                        // Removing the image resets all three attachment fields, so a later send
                        // takes the service path with no photos.
                        layout_image_atttach.findViewById<ImageView>(R.id.iv_remove_attachment).setOnClickListener {
                            layout_image_atttach.visibility = View.GONE
                            ll_image_resolution_correct.visibility = View.GONE
                            attachmentName = ""
                            attachmentUrl = ""
                            isAttachmentUrl = false
                        }
                        scroll_layout.post {
                            scroll_layout.fullScroll(View.FOCUS_DOWN)
                        }
                    }
                }
            }
            // Photo selection result carrying SELECTED_PHOTOS. The forEach keeps the last path,
            // and openFilePicker allows only one photo.
            233 -> {
                if (resultCode == RESULT_OK && data != null && data.getStringArrayListExtra("SELECTED_PHOTOS") != null) {
                    val photosList: ArrayList<Uri>? = data.getParcelableArrayListExtra("SELECTED_PHOTOS")
                    if (photosList != null && photosList.size > 0) {
                        photosList.forEach {
                            attachmentName = FileUtils.getPath(this, it.toString())
                        }
                        // A local photo replaces any earlier URL image, so the send goes through
                        // the upload service.
                        isAttachmentUrl = false
                        attachmentUrl = ""
                        layout_image_atttach.visibility = View.VISIBLE
                        layout_image_atttach.findViewById<ImageView>(R.id.iv_download_attachment).visibility = View.GONE
                        // attachmentName now holds a full local path, which later becomes
                        // PARAM_PHOTOS for the upload service. The label shows only its file name.
                        ImageLoader.loadImageFromPath(layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment), attachmentName)
                        layout_image_atttach.findViewById<ProgressBar>(R.id.pb_downloading).visibility = View.GONE
                        val file = File(attachmentName.orEmpty())
                        val bmOptions = BitmapFactory.Options()
                        val bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath, bmOptions)
                        // A decoded ratio of 2 marks the image as correct, and a file that cannot
                        // be read as incorrect. See `getResolutionRatio` for the range this covers.
                        when (bitmap?.let { getResolutionRatio(it.width, it.height) }) {
                            2 -> {
                                ll_image_resolution_correct.visibility = View.VISIBLE
                                ll_image_resolution_incorrect.visibility = View.GONE
                            }
                            else -> {
                                ll_image_resolution_incorrect.visibility = View.VISIBLE
                                ll_image_resolution_correct.visibility = View.GONE
                            }
                        }
                        attachmentName?.let {
                            layout_image_atttach.findViewById<TextView>(R.id.tv_attachment).text = getFileName(it)
                        }
                        layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
                        // Removing a local photo clears only the name. attachmentUrl is already
                        // empty and isAttachmentUrl is already false.
                        layout_image_atttach.findViewById<ImageView>(R.id.iv_remove_attachment).setOnClickListener {
                            layout_image_atttach.visibility = View.GONE
                            ll_image_resolution_incorrect.visibility = View.GONE
                            ll_image_resolution_correct.visibility = View.GONE
                            attachmentName = ""
                        }
                        scroll_layout.post {
                            scroll_layout.fullScroll(View.FOCUS_DOWN)
                        }
                    }
                }
            }
            112 -> if (resultCode == RESULT_OK && data != null) {
                // Labels and the three flags are rebuilt from the picker result, so only groups
                // present in this result set them again. A picker closed without a result keeps them.
                isBatchesSelected = false
                isCoursesSelected = false
                isAppDownloadsSelected = false
                recipientLabels = arrayListOf<String>()
                // Extras that are absent come back as null. The two all-selected markers come back
                // as -1, which buildNotificationJson treats as not sent.
                appDownloadsRecipient = data.getParcelableExtra<RecipientModel>("PARAM_APP_DOWNLOADS_OBJECT")
                selectedBatches = data.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY")
                selectedCourses = data.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_COURSES_ARRAY")
                unselectedBatches = data.getParcelableArrayListExtra<RecipientModel>("PARAM_UNSELECTED_BATCHES_ARRAY")
                unselectedCourses = data.getParcelableArrayListExtra<RecipientModel>("PARAM_UNSELECTED_COURSES_ARRAY")
                allCoursesSelected = data.getIntExtra("PARAM_ALL_COURSES_SELECTED", -1)
                allBatchesSelected = data.getIntExtra("PARAM_ALL_BATCHES_SELECTED", -1)

                if (selectedBatches != null && selectedBatches!!.size > 0) {
                    isBatchesSelected = true
                    // Three batches give the label "3 Batch(s)". onRecipientRemoved later matches
                    // on the "Batch(s)" part.
                    val selectedBatchName = selectedBatches!!.size.toString() + " " + "Batch(s)"
                    recipientLabels!!.add(selectedBatchName)
                }

                if (selectedCourses != null && selectedCourses!!.size > 0) {
                    isCoursesSelected = true
                    val selectedCourseName = selectedCourses!!.size.toString() + " " + "Course(s)"
                    recipientLabels!!.add(selectedCourseName)
                }

                // The app-downloads chip uses the recipient's own name, so any label without
                // "Course(s)" or "Batch(s)" is taken as this one.
                if (appDownloadsRecipient != null && appDownloadsRecipient!!.name != null) {
                    isAppDownloadsSelected = true
                    recipientLabels!!.add(appDownloadsRecipient!!.name)
                }

                // With nothing selected, the chips are cleared and an error is shown. The flags
                // stay false and the label list is empty, so b_done refuses to send.
                if (isAppDownloadsSelected || isBatchesSelected || isCoursesSelected) {
                    recipientLabels?.let { recipientAdapter?.setData(it) }
                } else {
                    if (recipientLabels != null) {
                        recipientAdapter?.clear()
                    }
                    showError(getString(R.string.select_atleast_one_recipient))
                }
            }
            // The chosen landing model replaces the current one. The label prefers the selected
            // item's name over the screen name, and an empty name leaves the old label unchanged.
            101 -> if (data != null && resultCode == RESULT_OK) {
                totalNotificationCount = data.getIntExtra("TOTAL_NOTIFICATION_COUNT", 0)
                val landingModel = data.getParcelableExtra<LandingModel>("param_landing_model")
                if (landingModel != null) {
                    this.landingModel = landingModel
                    if (landingModel.selectedItem != null) {
                        if (!TextUtils.isEmpty(landingModel.selectedItem?.name)) {
                            tvLanding?.text = landingModel.selectedItem?.name
                            tvChangeLanding?.visibility = View.VISIBLE
                        }
                    } else {
                        if (!TextUtils.isEmpty(landingModel.screenName)) {
                            tvLanding?.text = landingModel.screenName
                            tvChangeLanding?.visibility = View.VISIBLE
                        }
                    }

                    trackLandingScreen(landingModel.screenType)
                }
            }
        }
    }

    /**
     * Width over height, rounded to the nearest whole number. 1920×1080 gives 1.78, which rounds
     * to 2, and 1000×1000 gives 1. So a result of 2 covers ratios from 1.5 up to just under 2.5.
     */
    private fun getResolutionRatio(width: Int, height: Int): Int {
        val ratio = width.toDouble() / height
        return ratio.roundToInt()
    }

    @SuppressLint("SetTextI18n")
    private fun populateFromNotification(intent: Intent) {

        val notif = intent.getParcelableExtra<NotificationData>(PARAM_NOTIFICATION_DATA)
        notificationId = notif?._id
        recipientAdapter?.setEditable(false)

        // notif is non-null here, because onCreate calls this only after checking the extra.
        if (!TextUtils.isEmpty(notif!!.type)) {
            et_notification_title.setText(StringUtils.formatTitle(notif.type))
        }

        // A sendSMS value of 1 checks the box directly. The checked listener does not exist yet,
        // so the views and the watcher are set up by hand here.
        notif.sendSMS?.let {
            if (it == 1) {
                cb_send_sms_homework_old.isChecked = true
                sms_unit_info_tv?.visibility = View.VISIBLE
                donut_progress?.visibility = View.VISIBLE
                et_notification_text?.addTextChangedListener(textWatcher)
            }
        }

        if (!TextUtils.isEmpty(notif.message)) {
            et_notification_text.setText(notif.message)
            messageCount = notif.message!!.length
        }

        // Uses the same label rule as the 101 result: the selected item's name first, otherwise
        // the screen name.
        if (!TextUtils.isEmpty(notif.deeplinkForEdit)) {
            val landingModel = Gson().fromJson<LandingModel>(notif.deeplinkForEdit, LandingModel::class.java)
            if (landingModel != null) {
                this.landingModel = landingModel

                if (landingModel.selectedItem != null) {
                    if (!TextUtils.isEmpty(landingModel.selectedItem?.name)) {
                        tvLanding?.text = landingModel.selectedItem?.name
                        tvChangeLanding?.visibility = View.VISIBLE
                    }
                } else {
                    if (!TextUtils.isEmpty(landingModel.screenName)) {
                        tvLanding?.text = landingModel.screenName
                        tvChangeLanding?.visibility = View.VISIBLE
                    }
                }
            }
        }

        // The switch is turned on before its listener exists, so the schedule is not reset to now.
        // scheduleCalendar takes the parsed server time, and the label shows it in the app's
        // display format.
        if (!TextUtils.isEmpty(notif.scheduledAt)) {
            sw_later_schedule.setChecked(true)
            b_done.setText(getString(R.string.schedule))
            ll_schedule_later.visibility = View.VISIBLE
            println("Scheduled at time received from server: " + notif.scheduledAt)
            scheduleCalendar?.time = StringUtils.parseDate(notif.scheduledAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            println("Scheduled at time received from server to IST: " + scheduleCalendar?.time)
            scheduleCalendar?.let {
                tv_data_time_schedule.text = DateUtils2.formatDateTime(it.time.time)
            }
        }

        // Only a valid URL is shown. The image then counts as a URL attachment, so sending goes
        // through the presenter with no upload.
        if (ViewUtils.isValidUrl(notif.imageUrl)) {
            attachmentUrl = notif.imageUrl.toString()
            layout_image_atttach.visibility = View.VISIBLE

            ImageLoader.loadImage(
                layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment),
                notif.imageUrl,
                R.drawable.course_placeholder
            )

            // A loaded image is already a URL, as with `setImageAttachment`.
            isAttachmentUrl = true
            attachmentName = notif.imageName
            layout_image_atttach.findViewById<ImageView>(R.id.iv_download_attachment).visibility = View.GONE
            layout_image_atttach.findViewById<ProgressBar>(R.id.pb_downloading).visibility = View.GONE
            if (!TextUtils.isEmpty(notif.imageName)) {
                layout_image_atttach.findViewById<TextView>(R.id.tv_attachment).visibility = View.VISIBLE
                layout_image_atttach.findViewById<TextView>(R.id.tv_attachment).text = notif.imageName
            } else {
                layout_image_atttach.findViewById<TextView>(R.id.tv_attachment).visibility = View.INVISIBLE
            }
            layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
            // Removing hides the image and clears the name and URL, so neither imageUrl nor
            // imageName is sent.
            layout_image_atttach.findViewById<ImageView>(R.id.iv_remove_attachment).setOnClickListener {
                layout_image_atttach.visibility = View.GONE
                attachmentName = ""
                attachmentUrl = ""
            }
        }
        // Recipients are shown only from the stored comma-separated string. recipientLabels and
        // the three flags stay empty, which is why edit mode skips the recipient check and
        // buildNotificationJson leaves recipient fields out.
        if (!TextUtils.isEmpty(notif.recipients)) {
            val list = notif.recipients!!.split(",")
            val recipients = ArrayList(list)
            recipientAdapter?.setData(recipients)
        }
    }

    private fun trackScreenEvent(eventName: String, eventMap: HashMap<String, Any>) {
        AnalyticsLogger.trackEvent(eventName, eventMap, this)
    }

    /**
     * Only the home, store and course-detail landing types produce an event. Any other type, or
     * null, logs nothing.
     */
    private fun trackLandingScreen(screen: String?) {
        when (screen) {
            "SCREEN_HOME" -> trackScreenEvent("Notifications_Landing Screen Home Screen Click",
                hashMapOf())

            "SCREEN_STORE" -> trackScreenEvent("Notifications_Landing Screen Store Tab Click",
                hashMapOf())

            "COURSE_DETAILS" -> trackScreenEvent("Notifications_Landing Screen Specific Course Click",
                hashMapOf())
        }
    }

    /**
     * The argument is only passed to AppConstants.log. The analytics event name is fixed.
     */
    private fun trackImageClick(clickFrom: String) {
        AnalyticsLogger.trackEvent("Notifications_Add Image click", HashMap(), this)
        AppConstants.log(clickFrom)
    }

    /**
     * Shows a remote image from a deep link or an extra. The file name comes from the last path
     * part, and the resolution is marked correct without checking the image.
     */
    private fun setImageAttachment(url: String) {
        layout_image_atttach.visibility = View.VISIBLE
        layout_image_atttach.findViewById<ImageView>(R.id.iv_download_attachment).visibility = View.GONE
        ll_image_resolution_incorrect.visibility = View.GONE
        ll_image_resolution_correct.visibility = View.VISIBLE
        val imgName = getFileName(url)
        attachmentUrl = url
        attachmentName = imgName
        isAttachmentUrl = true
        Glide.with(baseContext).load(url).into(layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment))
        layout_image_atttach.findViewById<ProgressBar>(R.id.pb_downloading).visibility = View.GONE
        layout_image_atttach.findViewById<TextView>(R.id.tv_attachment).text = imgName
        layout_image_atttach.findViewById<ImageView>(R.id.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
        layout_image_atttach.findViewById<ImageView>(R.id.iv_remove_attachment).setOnClickListener {
            layout_image_atttach.visibility = View.GONE
            ll_image_resolution_correct.visibility = View.GONE
            attachmentName = ""
            attachmentUrl = ""
            isAttachmentUrl = false
        }
        scroll_layout.post {
            scroll_layout.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Reads the current form into the request body for both create and update. Recipient fields
     * are written only when creating, since in edit mode the lists and flags were never filled.
     */
    private fun buildNotificationJson(): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty("notificationText",
                et_notification_text.text.toString())
        jsonObject.addProperty("notificationType",
                et_notification_title.text.toString())
        if (!isEdit) {
            jsonObject.addProperty("recipients",
                    recipientLabels?.joinToString())
            if (isCoursesSelected) {
                val courses = JsonArray()
                for (model in selectedCourses!!) {
                    courses.add(model.value)
                }
                jsonObject.add("courseIdArr", courses)
            }
            // A value of -1 means the picker gave no marker, so the key is left out. Any other
            // value, such as 1, is sent as it is.
            if (allCoursesSelected == null || allCoursesSelected != -1) {
                jsonObject.addProperty("allCourses", allCoursesSelected)
            }
            // selectedBatches is non-null here, because the flag is only set when the list was
            // non-empty and is cleared together with the list.
            if (isBatchesSelected) {
                val batches = JsonArray()
                for (model in selectedBatches!!) {
                    batches.add(model.value)
                }
                jsonObject.add("batchIdArr", batches)
            }
            if (allBatchesSelected == null || allBatchesSelected != -1) {
                jsonObject.addProperty("allBatches", allBatchesSelected)
            }
            if (isAppDownloadsSelected) {
                jsonObject.addProperty("appDownloads", appDownloadsRecipient?.value)
            }
            // Unselected lists are sent whenever the picker returned them, even if they are empty.
            if (unselectedBatches != null) {
                val unSelBatches = JsonArray()
                for (model in unselectedBatches!!) {
                    unSelBatches.add(model.value)
                }
                jsonObject.add("unselectedBatchIdArr", unSelBatches)
            }
            if (unselectedCourses != null) {
                val unSelCourses = JsonArray()
                for (model in unselectedCourses!!) {
                    unSelCourses.add(model.value)
                }
                jsonObject.add("unselectCourseIdArr", unSelCourses)
            }
        }
        // Sent in both create and edit. populateFromNotification parses it back into a
        // LandingModel.
        jsonObject.addProperty("deeplinkForEdit", Gson().toJson(landingModel))
        // scheduledAt is parsed from the label text using the app's date and time formats joined
        // by the comma template, then rewritten in the ISO-like pattern. With the switch off, an
        // empty string is sent.
        if (sw_later_schedule.isChecked) {
            if (scheduleCalendar != null) {
                val formatScheduledTime = String.format(getString(R.string.comma_separated_full_date_time),
                    DateUtils2.dateFormat, DateUtils2.timeFormat)
                jsonObject.addProperty("scheduledAt", DateUtils2.convertDateString(tv_data_time_schedule.text.toString(),
                            formatScheduledTime,
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            }
        } else {
            jsonObject.addProperty("scheduledAt", "")
        }
        // The SMS choice is sent as 1 or 0, the same form populateFromNotification reads back from
        // sendSMS.
        jsonObject.addProperty("sendSMS", (if (cb_send_sms_homework_old.isChecked) 1 else 0))
        // imageUrl and imageName are added only when non-empty, so a removed image sends neither.
        if (!TextUtils.isEmpty(attachmentUrl)) {
            jsonObject.addProperty("imageUrl", attachmentUrl)
        }

        if (!TextUtils.isEmpty(attachmentName)) {
            jsonObject.addProperty("imageName", attachmentName)
        }
        return Gson().toJson(jsonObject, JsonObject::class.java)
    }

    /**
     * Acts only when creating. The removed chip's group is found from its label text, without
     * regard to case: "Course(s)" first, then "Batch(s)", and anything else is the app-downloads
     * chip. Its flag and selection are cleared and the chips are redrawn. The unselected lists and
     * all-selected markers are kept.
     */
    override fun onRecipientRemoved(position: Int) {
        if (recipientLabels != null && recipientLabels!!.size >= 1) {
            if (!isEdit) {
                if (recipientLabels!![position].contains("Course(s)", true)) {
                    isCoursesSelected = false
                    selectedCourses?.clear()
                    recipientLabels!!.removeAt(position)
                    recipientAdapter?.setData(recipientLabels)
                } else if (recipientLabels!![position].contains("Batch(s)", true)) {
                    isBatchesSelected = false
                    selectedBatches?.clear()
                    recipientLabels!!.removeAt(position)
                    recipientAdapter?.setData(recipientLabels)
                } else {
                    isAppDownloadsSelected = false
                    appDownloadsRecipient = null
                    recipientLabels!!.removeAt(position)
                    recipientAdapter?.setData(recipientLabels)
                }
            }
        }
    }

    /**
     * The current selection, unselected lists and all-selected markers are passed back so the
     * picker opens with them. The flags are set again only from the 112 result.
     */
    private fun openRecipientPicker() {
        // Recipients are fixed once a notification exists, so editing only shows a toast.
        if (!isEdit) {
            val notificationRecipients =
                Intent(this, NotificationRecipientsActivity::class.java)
            notificationRecipients.putExtra("PARAM_ALL_COURSES_SELECTED", allCoursesSelected)
            notificationRecipients.putExtra("PARAM_ALL_BATCHES_SELECTED", allBatchesSelected)
            if (selectedBatches != null) {
                notificationRecipients.putExtra("PARAM_SELECTED_BATCHES_ARRAY", selectedBatches)
            }
            if (selectedCourses != null) {
                notificationRecipients.putExtra("PARAM_SELECTED_COURSES_ARRAY", selectedCourses)
            }
            if (appDownloadsRecipient != null) {
                notificationRecipients.putExtra("PARAM_APP_DOWNLOADS_OBJECT", appDownloadsRecipient)
            }
            if (unselectedBatches != null) {
                notificationRecipients.putExtra("PARAM_UNSELECTED_BATCHES_ARRAY", unselectedBatches)
            }
            if (unselectedCourses != null) {
                notificationRecipients.putExtra("PARAM_UNSELECTED_COURSES_ARRAY", unselectedCourses)
            }
            startActivityForResult(notificationRecipients, 112)
        } else {
            Toast.makeText(this, getString(R.string.you_cant_edit_this),
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Single photo, no camera, documents sorted by name. onActivityResult reads the choice back
     * from SELECTED_PHOTOS.
     */
    private fun openFilePicker() {
        FilePickerBuilder.instance
            .setMaxCount(1)
            .setActivityTheme(R.style.FilePickerTheme)
            .enableCameraSupport(false)
            .sortDocumentsBy(SortingTypes.NAME)
            .pickPhoto(this)
    }

    /**
     * Picker state that lasts between openings. Each 112 result sets it, and openRecipientPicker
     * passes it back to the picker.
     */
    private var appDownloadsRecipient: RecipientModel? = null
    private var selectedBatches: ArrayList<RecipientModel>? = null
    private var selectedCourses: ArrayList<RecipientModel>? = null
    private var unselectedBatches: ArrayList<RecipientModel>? = null
    private var unselectedCourses: ArrayList<RecipientModel>? = null
    /**
     * -1 is the value when the picker gave no marker. buildNotificationJson then omits allCourses
     * or allBatches.
     */
    private var allCoursesSelected: Int? = -1
    private var allBatchesSelected: Int? = -1

    /**
     * Chains the date picker and then the time picker. The date picker opens at the current
     * schedule, with today as the earliest day. It writes year, month and day into
     * scheduleCalendar and then opens the time picker.
     */
    fun onSelectDateTimeClicked() {
        clearFocusAndHideKeyboard()
        val dialog =
            DatePickerDialog()
        if (scheduleCalendar != null)
            dialog.setDate(scheduleCalendar!!.get(Calendar.YEAR),
                    scheduleCalendar!!.get(Calendar.MONTH), scheduleCalendar!!.get(Calendar.DAY_OF_MONTH)
            )
        val newCalendar = Calendar.getInstance()
        // The minimum date only bounds the day. A past time on today is caught later by isPastTime
        // in sendNotification.
        dialog.setMinDate(newCalendar.timeInMillis)
        dialog.setOnDateSetListener(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                scheduleCalendar?.set(Calendar.YEAR, year)
                scheduleCalendar?.set(Calendar.MONTH, month)
                scheduleCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                showTimePicker()
            }
        })
        dialog.show(supportFragmentManager, DatePickerDialog.TAG)
    }

    /**
     * Seeds the hour and minute from scheduleCalendar. On set, it writes them back and refreshes
     * the label, which is the text buildNotificationJson later parses for scheduledAt.
     */
    private fun showTimePicker() {
        val fragment = TimePickerFragment()
        if (scheduleCalendar != null)
            fragment.setTime(scheduleCalendar!!.get(Calendar.HOUR_OF_DAY),
                    scheduleCalendar!!.get(Calendar.MINUTE),
            false)
        fragment.setOnTimeSetListener(object : TimePickerFragment.OnTimeSetListener {
            override fun onTimeSet(hour: Int, minute: Int) {
                scheduleCalendar?.set(Calendar.HOUR_OF_DAY, hour)
                scheduleCalendar?.set(Calendar.MINUTE, minute)
                scheduleCalendar?.let {
                    tv_data_time_schedule!!.text = DateUtils2.formatDateTime(it.time.time)
                }
            }
        })
        fragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

}
