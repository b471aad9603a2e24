/*
 * Shows one user's profile. onCreate works out the user id and an optional starting tab, either
 * from a view link or from intent extras, and then asks the presenter for the profile. The
 * presenter answers through ProfileView callbacks. onProfileLoaded stores the metadata, builds one
 * pager fragment per tab and selects the requested tab. It also uses the role and permissions to
 * decide whether the chat icon, options menu, photo editing and floating button appear.
 * Bottom-sheet choices, toolbar items and view clicks read the stored metaData to call, text,
 * email, remove or change the status of the user, and to pick, upload or delete the profile photo.
 * The collapsing app bar resizes the header, and a changed photo is reported back to the caller on
 * back navigation.
 */
package co.valmera.app.ui.common.userprofile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.data.analytics.AnalyticsTracker
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.bottomSheet.BottomSheetListener
import co.valmera.app.ui.common.bottomSheet.BottomSheetManager
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.userprofile.assignments.AssignmentsTabFragment
import co.valmera.app.ui.common.userprofile.base.BasePaymentsFragment
import co.valmera.app.ui.common.userprofile.batches.BatchesTabFragment
import co.valmera.app.ui.common.userprofile.courses.CoursesTabFragment
import co.valmera.app.ui.common.userprofile.info.InfoTabFragment
import co.valmera.app.ui.profile.payments.StudentPaymentsFragment
import co.valmera.app.ui.common.userprofile.performance.PerformanceTabFragment
import co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.common.utils.toBoolean
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.utils.upload.ImageUploadCallback
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.ImageUploadTask
import co.valmera.app.utils.StringUtils
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.android.synthetic.main.activity_student_profile.*
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import java.io.File
import javax.inject.Inject
import kotlin.math.abs

/**
 * ProfileView and both fragment listener interfaces are served from the same state. metaData, tabs
 * and the permission flags stay null or false until onProfileLoaded runs, so each handler that
 * reads them has to cope with their absence.
 */
class UserProfileActivity : BaseActivity(), ProfileView, View.OnClickListener, BottomSheetListener,
        InfoTabFragment.InfoTabListener, BatchesTabFragment.BatchesTabListener {
    /**
     * Injected in injectDependencies, which also attaches this activity as the presenter's view;
     * it must happen before the first presenter call in onCreate.
     */
    @Inject
    lateinit var presenter: ProfilePresenter<ProfileView>
    /**
     * Tab list from the last loaded profile. onPageSelected indexes it by pager position, which
     * relies on the pages being added in this list's order.
     */
    var tabs: ArrayList<Tab>? = null
    /**
     * Requested starting tab, taken from a link segment or from EXTRA_TAB_NAME. Short keys such as
     * "course" are mapped to localized titles before the lookup.
     */
    var tabName: String? = null
    /**
     * Visible to Java callers as getProfileUserId and setProfileUserId. It stays -1 until onCreate
     * resolves it, and it is also the id sent with each AnalyticsTracker.trackEvent(this,
     * properties, userId) call here.
     */
    @get:JvmName("getProfileUserId") @set:JvmName("setProfileUserId")
    var userId: Int = -1

    /**
     * Set after a photo update or removal. onBackPressed then returns RESULT_OK with the current
     * image URL instead of doing a plain back.
     */
    var profileImageChanged = false

    var pagerAdapter: CourseTabsAdapter? = null
    /**
     * Metadata of the shown user. It is null until the profile loads, so readers fall back to
     * values such as -1 ids or an empty name.
     */
    private var metaData: MetaData? = null
    /**
     * Created at the end of onCreate and used to post upload errors; onDestroy clears its pending
     * posts.
     */
    private var handler: Handler? = null

    /**
     * Copied from hasProfileEditingPermission of the loaded profile. It gates the edit-photo
     * button both on load and while the header collapses.
     */
    private var canEditPicture = false
    /**
     * True only for a tutor with edit permission who is viewing someone other than themselves. It
     * controls the options menu and the chat icon.
     */
    private var canEditOrChat = false

    /**
     * Batch code from EXTRA_OPENED_BATCH_CODE. It is handed only to a newly built batches tab
     * fragment.
     */
    private var openedBatchCode: String? = null
    private var selectedTab: Tab? = null

    /**
     * Set only when metaData is present after the load. The menu can be opened before then, so
     * readers check isInitialized first.
     */
    private lateinit var profileUserRoleType: AppConstants.UserRoleType

    var bottomSheetManager: BottomSheetManager? = null
    /**
     * Last app bar progress, from 0 (expanded) to 1 (collapsed). Because it starts at 1, a first
     * callback with progress 1 changes no layout.
     */
    private var collapseProgress = 1f

    /**
     * fabVisible holds the last value a fragment reported through onFabVisibilityChanged.
     * fabShownForFragment records whether the current page qualifies for the activity's button.
     */
    private var fabVisible = false
    private var fabShownForFragment = false

    /**
     * Sends an EventTracker event tagged with this screen's name; the tutor id is added only when
     * the logged-in user is a tutor.
     */
    fun trackScreenEvent(event: String) {
        val props = HashMap<String, Any>()
        props["screen_name"] = "user_profile_screen"

        if (presenter.isTutor())
            props["tutor_id"] = presenter.getDataManager().getTutorId()

        EventTracker.trackEvent(event, props, this)
    }

    /**
     * Handles a choice from either bottom sheet by item id. Ids 10 and 11 come from the photo
     * sheet, and 20, 21 and 24 from the more-options sheet. Any other id has no effect.
     */
    override fun onBottomSheetItemSelected(item: MyBottomSheetDTO, args: String?) {
        val properties = HashMap<String, Any>()

        when (item.id) {
            // Asks for confirmation first. Removal runs only on the positive button, with -1 as
            // the id when metaData is missing.
            23 -> {
                bottomSheetManager?.dismiss()
                val title = getString(R.string.delete_confirmation)
                val message = getString(R.string.you_are_about_to_remove_name, metaData?.name ?: "")
                val dialog = ConfirmDialog2(this, 1, R.drawable.ic_delete_dialog, title, message, getString(R.string.remove_caps),
                        object : ConfirmDialog2.ConfirmDialogListener {
                            override fun onPositiveClick(type: Int) {
                                presenter.removeUser(metaData?.userId ?: -1)
                            }

                            override fun onNegativeClick(type: Int) {}
                        })
                dialog.show()
            }
            24 -> {
                trackScreenEvent("profile_call_click")
                ErrorLogger.makeCall(this, metaData?.mobile)
            }
            20 -> {
                properties["ACTION"] = "Profile Sms Clicked"
                AnalyticsTracker.trackEvent(this, properties, userId)
                ErrorLogger.sendSms(this, metaData?.mobile)
            }
            21 -> {
                properties["ACTION"] = "Profile Email Clicked"
                AnalyticsTracker.trackEvent(this, properties, userId)
                ErrorLogger.sendEmail(this, metaData?.email)
            }
            10 -> {
                properties["ACTION"] = "Upload Profile Picture Click"
                AnalyticsTracker.trackEvent(this, properties, userId)
                onClickChangeDp()
            }
            11 -> {
                properties["ACTION"] = "Delete Profile Picture Clicked"
                AnalyticsTracker.trackEvent(this, properties, userId)
                // Sends an empty URL for the loaded user's id. Nothing is sent when metaData or
                // its userId is null.
                metaData?.userId?.let { presenter.updateProfilePicture("", it) }
            }
            22 -> {
                properties["ACTION"] = "Student Make Inactive"
                AnalyticsTracker.trackEvent(this, properties, userId)
                // Sends the student id and the current isActive() value, each -1 when metaData is
                // missing. setActiveStatus is the callback that writes a new status into metaData.
                presenter.updateStudentStatus(metaData?.studentId ?: -1, metaData?.isActive() ?: -1)
            }
        }
    }

    /**
     * Injection runs before the first presenter call. A logged-out user leaves at once, before any
     * view listener, the adapter or the handler is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_profile)
        injectDependencies()
        if (presenter.isLoggedIn()) {

            var data: Uri? = null

            // A view link carries the user id as path segment 2 and an optional tab name as
            // segment 3. For segments [x, y, "42", "course"] the id is 42 and the tab is "course".
            if (intent.action != null && intent.action == Intent.ACTION_VIEW) {

                try {
                    data = intent?.data
                    val pathData = data?.pathSegments

                    if (pathData != null) {
                        userId = pathData[2].toInt()
                        if (pathData.size > 3) {
                            tabName = pathData[3]
                            intent.putExtra("EXTRA_TAB_NAME", tabName)
                            if (intent.hasExtra("EXTRA_TAB_NAME")) {
                                tabName = intent.getStringExtra("EXTRA_TAB_NAME")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A missing segment 2 or a non-numeric id throws inside the try, so the screen
                    // shows an error and closes without loading anything.
                    ErrorLogger.logException(e)
                    showMessage(R.string.error_loading)
                    finish()
                    return
                }

            } else {
                // EXTRA_USER_ID is a string (see createIntent). When it is absent or not an
                // integer, the logged-in user's own profile is shown.
                userId = intent.getStringExtra("EXTRA_USER_ID")?.toIntOrNull()
                        ?: presenter.getLoggedInUser().id

                if (intent.hasExtra("EXTRA_TAB_NAME"))
                    tabName = intent.getStringExtra("EXTRA_TAB_NAME")

                if (intent.hasExtra("EXTRA_OPENED_BATCH_CODE"))
                    openedBatchCode = intent.getStringExtra("EXTRA_OPENED_BATCH_CODE")
            }

        } else {
            onBackPressed()
            return
        }

        val properties = HashMap<String, Any>()
        properties["ACTION"] = "Profile Click"
        AnalyticsTracker.trackEvent(this, properties, userId)
        // offset is 0 when the bar is expanded and -totalScrollRange when it is fully collapsed,
        // so progress runs from 0 to 1. With a range of 300 and an offset of -150, progress is
        // 0.5.
        app_bar_layout?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            val totalScrollRange = appBarLayout.totalScrollRange
            val progress = abs(offset.toFloat() / totalScrollRange)
            applyCollapseProgress(progress)
        })
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("")
        profilePicture.setOnClickListener(this)
        ediProfilePicture.setOnClickListener(this)
        // The adapter is created here but attached to the pager only in onProfileLoaded, after its
        // fragments have been added.
        pagerAdapter = CourseTabsAdapter(supportFragmentManager)
        if (::presenter.isInitialized)
            // Loading is requested only after the toolbar, the click listeners and the adapter
            // exist, because the result fills them.
            presenter.fetchProfile(userId)
        bottomSheetManager = BottomSheetManager(supportFragmentManager, this)
        handler = Handler()
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun closeProfile() {
        finish()
    }

    override fun setActiveStatus(data: Int) {
        metaData?.setActive(data)
    }

    override fun showUserName(name: String) {
        userName.text = name
    }

    override fun onProfileImageUpdated(url: String) {
        profileImageChanged = true
        showToast(getString(R.string.profile_image_updated))
        metaData?.imageUrl = url
    }

    /**
     * canEditPicture is set first because refreshProfileForType reads it. With a null response the
     * type is -1, no tabs are added and the pager gets an empty adapter.
     */
    override fun onProfileLoaded(metaData: TabsResponseModel.TabsResponse?) {
        this.canEditPicture = metaData?.metaData?.hasProfileEditingPermission.toBoolean()

        val type = metaData?.metaData?.type ?: -1
        refreshProfileForType(type)

        if (metaData != null) {
            this.tabs = metaData.tabs
            this.metaData = metaData.metaData

            supportActionBar?.setDisplayShowTitleEnabled(false)

            userName.text = metaData.metaData.name
            ImageLoader.loadProfileImage(profilePicture, metaData.metaData.imageUrl, metaData.metaData.name)

            // Builds one fragment per tab, in the order the tabs arrive. A known tab type reuses
            // the fragment findFragment returns at that tab's position when it has the right
            // class; otherwise a new one is built from the metadata and the tab.
            for (tab in metaData.tabs) {
                var f: BasePaymentsFragment? = null
                // Tab names that match no known type fall to the else branch, which shows a
                // batches fragment, so every tab still gets a page.
                when (tab.tabName) {
                    AppConstants.ProfileTabType.INFO.value -> {
                        val existing = pagerAdapter?.let {
                            CourseTabsAdapter.findFragment(supportFragmentManager, viewPagerProfileTabs.id,
                                    it.getTabPosition(tab.tabNameToShow?.toLowerCase()))
                        }
                        f = existing as? InfoTabFragment
                                ?: InfoTabFragment.newInstance(metaData.metaData, tab)
                    }
                    AppConstants.ProfileTabType.BATCHES.value -> {
                        val existing = pagerAdapter?.let {
                            CourseTabsAdapter.findFragment(supportFragmentManager, viewPagerProfileTabs.id,
                                    it.getTabPosition(tab.tabNameToShow?.toLowerCase()))
                        }
                        // Only a newly built batches fragment receives openedBatchCode; a reused
                        // one keeps whatever it already had.
                        f = existing as? BatchesTabFragment
                                ?: BatchesTabFragment.newInstanceWithBatchCode(metaData.metaData, tab, openedBatchCode)
                    }
                    AppConstants.ProfileTabType.COURSES.value -> {
                        val existing = pagerAdapter?.let {
                            CourseTabsAdapter.findFragment(supportFragmentManager, viewPagerProfileTabs.id,
                                    it.getTabPosition(tab.tabNameToShow?.toLowerCase()))
                        }
                        f = existing as? CoursesTabFragment
                                ?: CoursesTabFragment.newInstance(metaData.metaData, tab)
                    }
                    AppConstants.ProfileTabType.PERFORMANCE.value -> {
                        val existing = pagerAdapter?.let {
                            CourseTabsAdapter.findFragment(supportFragmentManager, viewPagerProfileTabs.id,
                                    it.getTabPosition(tab.tabNameToShow?.toLowerCase()))
                        }
                        f = existing as? PerformanceTabFragment
                                ?: PerformanceTabFragment.newInstance(metaData.metaData, tab)
                    }
                    AppConstants.ProfileTabType.PAYMENTS.value -> {
                        val existing = pagerAdapter?.let {
                            CourseTabsAdapter.findFragment(supportFragmentManager, viewPagerProfileTabs.id,
                                    it.getTabPosition(tab.tabNameToShow?.toLowerCase()))
                        }
                        f = existing as? StudentPaymentsFragment
                                ?: StudentPaymentsFragment.newInstance(metaData.metaData, tab)
                    }
                    AppConstants.ProfileTabType.ASSIGNMENTS.value -> {
                        val existing = pagerAdapter?.let {
                            CourseTabsAdapter.findFragment(supportFragmentManager, viewPagerProfileTabs.id,
                                    it.getTabPosition(tab.tabNameToShow?.toLowerCase()))
                        }
                        f = existing as? AssignmentsTabFragment
                                ?: AssignmentsTabFragment.newInstance(metaData.metaData, tab)
                    }
                    else -> f = BatchesTabFragment.newInstance(metaData.metaData, tab)
                }

                // Titles are lowercased here, matching the lowercased names used in every
                // getTabPosition lookup.
                pagerAdapter?.addFragment(f, tab.tabNameToShow?.toLowerCase())
            }
        }

        viewPagerProfileTabs.adapter = pagerAdapter
        // Keeps every page alive. With 5 tabs the limit is 5, and with no adapter it is 1.
        viewPagerProfileTabs.offscreenPageLimit = pagerAdapter?.count ?: 1
        viewPagerProfileTabs.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Fires on page changes. It tracks the tab, updates the floating button and loads the
            // page's data if that hasn't happened yet.
            override fun onPageSelected(position: Int) {
                selectedTab = tabs?.get(position)
                selectedTab?.webEngageEventName?.let { AnalyticsTracker.trackEvent(it, HashMap(), this@UserProfileActivity) }
                val fragment = pagerAdapter?.getItem(position) as? BaseFragment
                val properties = HashMap<String, Any>()
                properties["ACTION"] = "Profile Tab Clicked"

                if (!TextUtils.isEmpty(pagerAdapter?.getPageTitle(position))) {
                    properties["tabName"] = pagerAdapter?.getPageTitle(position).toString()
                }

                AnalyticsTracker.trackEvent(this@UserProfileActivity, properties, userId)
                updateFabState(fragment)
                if (fragment != null && !fragment.isDataLoaded()) {
                    fragment.loadData()
                }
            }

        })

        // Link tab names are short keys. They are swapped for localized titles so that the
        // lowercased lookup matches the adapter's titles; for example, "course" becomes the
        // courses string. Any other name is looked up as given.
        if (!TextUtils.isEmpty(tabName)) {

            when (tabName) {
                "course" -> tabName = getString(R.string.courses)
                "assignment" -> tabName = getString(R.string.assignments)
                "batch" -> tabName = getString(R.string.batches)
                "payment" -> tabName = getString(R.string.drawer_option_payments)
            }

            // getTabPosition returns -1 for a title the adapter doesn't hold, and in that case the
            // pager stays on its current page.
            if (pagerAdapter?.getTabPosition(tabName?.toLowerCase()) != -1) {
                viewPagerProfileTabs.currentItem = pagerAdapter?.getTabPosition(tabName?.toLowerCase())
                        ?: 0
            }
        }

        profileTabs.setupWithViewPager(viewPagerProfileTabs)

        // The first page shown is loaded here too, because a starting page 0 is never reported
        // through onPageSelected.
        if (pagerAdapter != null && (pagerAdapter?.count ?: 0) > 0) {
            val fragment = pagerAdapter?.getItem(viewPagerProfileTabs.currentItem) as? BaseFragment
            if (fragment != null && !fragment.isDataLoaded())
                fragment.loadData()
        }

        // Inside run, name, userId and imageUrl are metaData's own fields, not the activity's. The
        // click does nothing before the profile loads.
        iv_chat.setOnClickListener {
            trackScreenEvent("profile_chat_click")
            this.metaData?.run {
                openChatWindow(name ?: "", userId, imageUrl
                        ?: "")
            }
        }

        // Maps the numeric type to a role, with unknown values becoming GUEST. The mapping is
        // skipped when no metadata arrived, which leaves the lateinit unset.
        this.metaData?.run {
            profileUserRoleType =
                    when (type) {
                        AppConstants.UserRoleType.STUDENT.value -> AppConstants.UserRoleType.STUDENT
                        AppConstants.UserRoleType.PARENT.value -> AppConstants.UserRoleType.PARENT
                        AppConstants.UserRoleType.TUTOR.value -> AppConstants.UserRoleType.TUTOR
                        else -> AppConstants.UserRoleType.GUEST
                    }
        }
    }

    /**
     * A type of -1 marks a missing profile and leaves every flag untouched. invalidateOptionsMenu
     * makes onCreateOptionsMenu run again, so the menu and chat icon follow the new canEditOrChat.
     */
    private fun refreshProfileForType(type: Int) {
        if (type == -1) return
        canEditOrChat = canEditProfile() && presenter.getLoggedInUser().id != userId
        ediProfilePicture.visibility = if (canEditPicture) View.VISIBLE else View.GONE
        invalidateOptionsMenu()
    }

    /**
     * Tapping the picture opens the full-size viewer with a shared-element transition named
     * "user_image", but only when an image URL exists. The edit button opens a sheet with upload
     * (id 10) and, when an image exists, delete (id 11).
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.profilePicture -> {
                if (!TextUtils.isEmpty(metaData?.imageUrl)) {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@UserProfileActivity, profilePicture, "user_image")
                    val intent = Intent(this@UserProfileActivity, ProfilePictureViewingActivity::class.java)
                    intent.putExtra("USER_NAME", metaData?.name)
                    intent.putExtra("USER_PROFILE_IMAGE", metaData?.imageUrl)
                    startActivity(intent, options.toBundle())
                }
            }

            R.id.ediProfilePicture -> {
                val properties = HashMap<String, Any>()
                properties["ACTION"] = "Edit Profile Picture"
                AnalyticsTracker.trackEvent(this, properties, userId)

                val bottomSheetItems = ArrayList<MyBottomSheetDTO>()
                bottomSheetItems.add(MyBottomSheetDTO(getString(R.string.label_upload_photo), R.drawable.ic_upload_gray, 10))
                if (StringUtils.isTextNotEmpty(metaData?.imageUrl))
                    bottomSheetItems.add(MyBottomSheetDTO(getString(R.string.label_delete_photo), R.drawable.ic_chat_delete_new, 11))
                bottomSheetManager?.showBottomSheet(bottomSheetItems, "CHANGE_PHOTO_TAG")
            }
        }
    }

    /**
     * For progress p, the picture side is aya_72dp minus p times aya_48dp, and the top padding is
     * aya_72dp minus p times aya_56dp. The left padding is p times aya_40dp, and the name's left
     * padding is aya_24dp minus p times ayp_8dp. The name text goes from 20 to 16, so at p = 0.5
     * it is 18.
     */
    private fun applyCollapseProgress(progress: Float) {

        // Skips the layout work when the progress hasn't changed since the last call.
        if (collapseProgress != progress) {
            val imageSize = (resources.getDimension(R.dimen.aya_72dp) - resources.getDimension(R.dimen.aya_48dp) * progress).toInt()
            profilePictureHolder.layoutParams = LinearLayout.LayoutParams(imageSize, imageSize)
            // imageSize is in pixels, so the 120 threshold depends on screen density. The edit
            // button also requires canEditPicture.
            ediProfilePicture.visibility = if (imageSize > 120 && canEditPicture) View.VISIBLE else View.GONE

            val imageTopPadding = (resources.getDimension(R.dimen.aya_72dp) - resources.getDimension(R.dimen.aya_56dp) * progress).toInt()
            val imageLeftPadding = (resources.getDimension(R.dimen.aya_40dp) * progress).toInt()
            infoHolder.setPadding(imageLeftPadding, imageTopPadding, 0, 0)

            val nameLeftPadding = (resources.getDimension(R.dimen.aya_24dp) - resources.getDimension(R.dimen.ayp_8dp) * progress).toInt()
            nameHolder.setPadding(nameLeftPadding, 0, 0, 0)

            val nameSize = 20 - progress * 4
            userName.textSize = nameSize

            // The status line is shown while the name size is above 16.7, which means for progress
            // below 0.825.
            userStatus.visibility = if (nameSize > 16.7) View.VISIBLE else View.GONE
        }

        collapseProgress = progress
    }

    /**
     * Only a successful result for request 233 with a non-empty SELECTED_PHOTOS list is used, and
     * only its first entry; the picker is set to a maximum of one photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 233 && resultCode == Activity.RESULT_OK && data != null) {
            if ((data.getStringArrayListExtra("SELECTED_PHOTOS")?.size ?: 0) > 0) {
                val photoUris = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                val path = FileUtils.getPath(this, photoUris!!.first().toString())

                // The preview and the upload need a path.
                if (path != null)
                    handlePickedImage(path)
            }
        }
    }

    /**
     * Shows the picked file in the header right away, then shows loading and starts the upload.
     * The upload callbacks hide the loading indicator.
     */
    private fun handlePickedImage(filePath: String) {
        val file = File(filePath)
        // A file outside the allowed size only shows the toast: it is neither shown nor uploaded.
        if (!FileUtils.isFileSizeValid(file))
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
        else {
            ImageLoader.loadImageFromPath(profilePicture, filePath)
            showLoading()
            uploadProfilePicture(file)
        }
    }

    /**
     * Runs an ImageUploadTask with the data manager. On success, the returned attachment URL is
     * sent to the presenter with metaData's userId, and nothing is sent when metaData is null.
     */
    private fun uploadProfilePicture(sourceFile: File?) {
        val uploadTask = ImageUploadTask(sourceFile, presenter.getDataManager())
        uploadTask.setUploadCallback(object : ImageUploadCallback {
            override fun onProgress(percent: Long) = reportProgress(percent)

            override fun onSuccess(attachment: Attachment) {
                val properties = HashMap<String, Any>()
                properties["ACTION"] = "Uploaded Profile Picture"
                AnalyticsTracker.trackEvent(this@UserProfileActivity, properties, userId)

                hideLoading()
                metaData?.run {
                    presenter.updateProfilePicture(attachment.url, userId)
                }
            }

            override fun onError(e: Exception) {
                // Posted through the handler created on the main thread in onCreate. onDestroy
                // clears that handler's queue, so an error that arrives late does nothing.
                handler?.post {
                    hideLoading()
                    e.printStackTrace()
                    showToast(getString(R.string.error_uploading_profile_pic))
                }
            }

            fun reportProgress(percent: Long) {
                // implement if required
            }
        })
        uploadTask.execute()
    }

    /**
     * Also runs before the profile loads, while canEditOrChat is still false, so the menu and chat
     * icon stay hidden until refreshProfileForType invalidates the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (canEditOrChat)
            menuInflater.inflate(R.menu.menu_user_profile, menu)

        iv_chat.visibility = canEditOrChat.toVisibility()

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending posts, such as a queued upload error, so they never run against a
        // destroyed screen.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val properties = HashMap<String, Any>()

        return when (item.itemId) {
            // Up navigation goes through onBackPressed so that a changed photo is still reported
            // to the caller.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.item_call -> {
                trackScreenEvent("profile_call_click")
                ErrorLogger.makeCall(this, metaData?.mobile)
                true
            }
            R.id.item_more -> {
                // The more-options sheet always offers SMS (20) and email (21). It adds a call
                // item (24) only when the role is known to be student or parent.
                val bottomSheetItems = ArrayList<MyBottomSheetDTO>()
                bottomSheetItems.add(MyBottomSheetDTO(getString(R.string.send_sms), R.drawable.ic_send_sms_new, 20))
                bottomSheetItems.add(MyBottomSheetDTO(getString(R.string.send_email), R.drawable.ic_mail_new, 21))

                when {
                    ::profileUserRoleType.isInitialized && profileUserRoleType == AppConstants.UserRoleType.STUDENT ->
                        bottomSheetItems.add(MyBottomSheetDTO(getString(R.string.call_student), R.drawable.ic_phone_call, 24))
                    ::profileUserRoleType.isInitialized && profileUserRoleType == AppConstants.UserRoleType.PARENT ->
                        bottomSheetItems.add(MyBottomSheetDTO(getString(R.string.call_parent), R.drawable.ic_phone_call, 24))
                }

                bottomSheetManager?.showBottomSheet(bottomSheetItems, "PROFILE_MORE_OPTIONS")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shared by the chat and menu gate in refreshProfileForType and by the batches floating button
     * check.
     */
    private fun canEditProfile(): Boolean {
        return presenter.isTutor() && presenter.hasEditPermission()
    }

    /**
     * When the photo was changed or removed, returns RESULT_OK with img_url set to the current
     * metaData URL instead of doing the default back.
     */
    override fun onBackPressed() {
        if (profileImageChanged) {
            val resultIntent = Intent()
            resultIntent.putExtra("img_url", metaData?.imageUrl)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else
            super.onBackPressed()
    }

    /**
     * A grant re-runs onClickChangeDp; a denial only shows an alert. The request code is not
     * checked.
     */
    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        if (!isGranted) {
            showAlert(R.string.camera_storage_permission_alert)
            return
        }

        onClickChangeDp()
    }

    /**
     * Clears the stored URL and redraws the picture from an empty URL and the user's name.
     */
    override fun onProfileImageRemoved() {
        AnalyticsTracker.trackEvent("Profile_Delete Picture Done", HashMap(), this)
        profileImageChanged = true
        showToast(getString(R.string.profile_image_removed))
        metaData?.imageUrl = ""

        val imageView = findViewById<CircularImageView>(R.id.profilePicture)
        ImageLoader.loadProfileImage(imageView, "", metaData?.name)
    }

    /**
     * Opens the photo picker for one photo, with the camera enabled, only when both storage and
     * camera permissions are held; its result arrives in onActivityResult. Otherwise it requests
     * both permissions with request code 1, and onPermissionResult retries after a grant.
     */
    fun onClickChangeDp() {

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                hasPermission(Manifest.permission.CAMERA)) {

            hideKeyboard()
            FilePickerBuilder.instance
                    .setMaxCount(1)
                    .setActivityTheme(R.style.FilePickerTheme)
                    .enableCameraSupport(true)
                    .sortDocumentsBy(SortingTypes.NAME)
                    .pickPhoto(this)

        } else
            requestPermission(1, *presenter.buildPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
    }

    /**
     * Called by a tab fragment. The activity's button shows only when the current page qualifies
     * and the fragment reports false; otherwise it is hidden. Nothing happens when the layout has
     * no fabUserProfile.
     */
    override fun onFabVisibilityChanged(displayFab: Boolean) {
        if (findViewById<FloatingActionButton?>(R.id.fabUserProfile) != null) {
            fabVisible = displayFab

            if (fabShownForFragment && !displayFab)
                fabUserProfile.show()
            else
                fabUserProfile.hide()
        }
    }

    /**
     * Only a batches page, for users who can manage batches or edit profiles, qualifies. The
     * button then shows unless the fragment last reported true, and each selection replaces the
     * click listener so it forwards to that fragment.
     */
    private fun updateFabState(fragment: Fragment?) {
        if (findViewById<FloatingActionButton?>(R.id.fabUserProfile) != null) {
            if (fragment is BatchesTabFragment &&
                    (presenter.canManageBatches() || canEditProfile())) {
                fabShownForFragment = true
                if (fabVisible)
                    fabUserProfile.hide()
                else
                    fabUserProfile.show()
                fabUserProfile.setOnClickListener {
                    fragment.onFabClicked()
                }
            } else {
                fabShownForFragment = false
                fabUserProfile.hide()
            }
        }
    }

    /**
     * The chat screen receives the user as a DbParticipant parcel under the Participant_Parcel
     * extra.
     */
    private fun openChatWindow(name: String, userId: Int, imageUrl: String) {
        val intent = Intent(this, ChatWindowActivity::class.java)
        intent.putExtra("Participant_Parcel", DbParticipant().apply {
            setName(name)
            setUserId(userId)
            setImageUrl(imageUrl)
        })
        startActivity(intent)
    }

    companion object {
        /**
         * The user id travels as a string extra. onCreate parses it and falls back to the
         * logged-in user when it is not an integer.
         */
        fun createIntent(context: Context, userID: String): Intent {
            return Intent(context, UserProfileActivity::class.java)
                    .putExtra("EXTRA_USER_ID", userID)
        }
    }
}
