/*
 * Exercises the notification screens under Robolectric as tutor and student, checking both the
 * views and the notifications array in the test backend. childResult chains screens that start
 * another for a result: it builds the started child, lets the test act in it and hands its result
 * back to the parent. Sending queues AttachmentUploadService, which runStartedService runs by hand
 * before the backend is checked. seed writes a notification straight into the backend, and tab and
 * pickRecipients wrap the panel's pager and the recipient picker.
 */
package co.valmera.app.ui.common.notifications

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.list.NotificationsFragment
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : BackendTest() {

    /**
     * Must follow directly on the click that starts the child, since it consumes the next activity
     * started for result; it fails if that was a different class or if nothing started. The child
     * is built from the same intent so its extras arrive. The child's result code and data go to
     * the parent through receiveResult, which is how the parent's onActivityResult runs here.
     */
    private fun <T : Activity> childResult(parent: Activity, cls: Class<T>, pick: (T) -> Unit) {
        val started = shadowOf(parent).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component!!.className)
        val child = Robolectric.buildActivity(cls, started.intent).setup().get()
        pick(child)
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    private fun runStartedService(activity: Activity) {
        // Nothing runs the queued service on its own here; this creates AttachmentUploadService
        // and calls onStartCommand with flags 0 and start id 1.
        val intent = shadowOf(activity).nextStartedService
        Robolectric.buildService(AttachmentUploadService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Every seeded notification gets the _id n9, so seeding twice in one test gives two entries
     * with the same id. The object returned is the one handed to JsonArray.add, which Gson stores
     * as is rather than copying.
     */
    private fun seed(title: String, scheduledAt: String, createdBy: Int = 1, recipients: List<Int> = listOf(2)): JsonObject =
        JsonObject().apply {
            addProperty("_id", "n9"); addProperty("type", title); addProperty("message", "Bring your notebooks")
            addProperty("sendSMS", 0); addProperty("deeplinkForEdit", "{\"screenName\":\"Home Screen\",\"screenType\":\"SCREEN_HOME\"}")
            addProperty("scheduledAt", scheduledAt); addProperty("recipients", "1 Batch(s)")
            add("recipientIds", backend.gson.toJsonTree(recipients)); addProperty("createdBy", createdBy)
            addProperty("tutorName", "Asha Verma"); addProperty("createdAt", "2026-01-05T10:00:00.000Z")
            // An empty scheduledAt, as for an unscheduled received notification, falls back to the
            // fixed createdAt time.
            addProperty("notificationDate", scheduledAt.ifEmpty { "2026-01-05T10:00:00.000Z" })
            backend.array("notifications").add(this)
        }

    private fun tab(panel: NotificationPanelActivity, index: Int): RecyclerView {
        val pager = panel.findViewById<ViewPager>(R.id.view_pager_notifications)
        pager.currentItem = index
        val fragment = (pager.adapter as CourseTabsAdapter).getItem(index) as NotificationsFragment
        // The Elvis operator binds tighter than the comparison, so a missing view, list or adapter
        // counts as 0 and the wait goes on; a tab that stays empty never satisfies it.
        waitFor { fragment.view?.findViewById<RecyclerView>(R.id.rv_notifications)?.adapter?.itemCount ?: 0 > 0 }
        return fragment.requireView().findViewById(R.id.rv_notifications)
    }

    /** Ticks the recipient picker's rows and closes it with Done. */
    private fun pickRecipients(create: CreateNotificationsActivity, vararg rows: Int) {
        create.findViewById<View>(R.id.ll_select_recipients).performClick()
        childResult(create, NotificationRecipientsActivity::class.java) { picker ->
            val list = picker.findViewById<ListView>(R.id.lv_recipients)
            // Rows are ticked only once the picker's list has its three rows, and the row
            // arguments are zero-based positions.
            waitFor { list.adapter?.count == 3 }
            rows.forEach { list.setItemChecked(it, true) }
            picker.findViewById<Button>(R.id.btn_done).performClick()
        }
    }

    @Test
    fun tutorSendsToTwoRecipientsAndTheStudentReceivesIt() {
        signIn("tutor")
        val create = Robolectric.buildActivity(CreateNotificationsActivity::class.java).setup().get()
        // The recipients summary asserted below comes from these two picked rows, 0 and 2.
        pickRecipients(create, 0, 2)
        create.findViewById<View>(R.id.llLandingContainer).performClick()
        childResult(create, LandingActivity::class.java) { landing ->
            val list = landing.findViewById<ListView>(R.id.lv_landing)
            list.performItemClick(list.getChildAt(0), 0, 0)
        }
        create.findViewById<EditText>(R.id.et_notification_title).setText("Holiday")
        create.findViewById<EditText>(R.id.et_notification_text).setText("No class on Friday")
        create.findViewById<Button>(R.id.b_done).performClick()
        // The toast appears while the upload service is only queued, before runStartedService lets
        // it write to the backend.
        assertEquals(create.getString(R.string.sending_notification_check_notification_for_details), ShadowToast.getTextOfLatestToast())
        runStartedService(create)
        waitFor { backend.list("notifications").isNotEmpty() }
        val sent = backend.list("notifications").single()
        assertEquals("1 Batch(s), 1 Course(s)", sent["recipients"].asString)
        // A logged SMS to 9876500002 shows the send also went out by SMS to a recipient.
        waitFor { backend.log.any { it.startsWith("SMS to 9876500002") } }

        val panel = Robolectric.buildActivity(NotificationPanelActivity::class.java).setup().get()
        // The tutor's own panel shows the sent notification on tab 1.
        assertEquals(1, tab(panel, 1).adapter!!.itemCount)

        signIn("student")
        val studentPanel = Robolectric.buildActivity(NotificationPanelActivity::class.java).setup().get()
        val received = tab(studentPanel, 0)
        assertEquals(1, received.adapter!!.itemCount)
        // For the student the pager has a single page, its tab strip is gone and the create button
        // is hidden.
        assertEquals(1, studentPanel.findViewById<ViewPager>(R.id.view_pager_notifications).adapter!!.count)
        assertEquals(View.GONE, studentPanel.findViewById<TabLayout>(R.id.tab_layout_notification).visibility)
        assertFalse(studentPanel.findViewById<FloatingActionButton>(R.id.fab_notification).isShown)
    }

    @Test
    fun scheduledOneShowsItsCountIsEditedThenDeleted() {
        signIn("tutor")
        // A time one day (86,400,000 ms) ahead, in the same pattern as the seeded dates, so the
        // notification counts as scheduled.
        val later = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(Date(System.currentTimeMillis() + 86_400_000))
        seed("Science Fair", later)
        val panel = Robolectric.buildActivity(NotificationPanelActivity::class.java).setup().get()
        val tabs = panel.findViewById<TabLayout>(R.id.tab_layout_notification)
        // The scheduled tab's title carries its count in brackets, so one seeded entry appears as
        // the label plus (1).
        waitFor { tabs.getTabAt(2)?.text == panel.getString(R.string.scheduled_notifications) + "(1)" }
        val scheduled = tab(panel, 2)
        scheduled.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row click starts the detail screen; its intent is caught and reused to build the
        // detail twice, once for editing and once for deleting.
        val detailIntent = shadowOf(panel).nextStartedActivity
        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, detailIntent).setup().get()
        val listDate = scheduled.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_item_date).text.toString()
        assertEquals(detail.findViewById<TextView>(R.id.tv_time_ago).text.toString(), listDate)

        // Edit starts CreateNotificationsActivity for result, prefilled from the notification;
        // after its service runs, only the message changes in the backend and the type stays
        // Science Fair.
        detail.onOptionsItemSelected(RoboMenuItem(R.id.option_edit))
        childResult(detail, CreateNotificationsActivity::class.java) { edit ->
            val text = edit.findViewById<EditText>(R.id.et_notification_text)
            assertEquals("Bring your notebooks", text.text.toString())
            text.setText("Bring notebooks and pens")
            edit.findViewById<Button>(R.id.b_done).performClick()
            runStartedService(edit)
            waitFor { backend.list("notifications").single()["message"].asString == "Bring notebooks and pens" }
        }
        assertEquals("Science Fair", backend.list("notifications").single()["type"].asString)
        // The detail screen finishes once the edit result comes back, so deleting needs a fresh
        // one.
        assertTrue(detail.isFinishing)

        val again = Robolectric.buildActivity(NotificationDetailActivity::class.java, detailIntent).setup().get()
        again.onOptionsItemSelected(RoboMenuItem(R.id.option_delete))
        waitFor { again.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertTrue(backend.list("notifications").isEmpty())
    }

    @Test
    fun reopeningThePickerAndGoingBackKeepsTheRecipientsAndSendSends() {
        signIn("tutor")
        val create = Robolectric.buildActivity(CreateNotificationsActivity::class.java).setup().get()
        pickRecipients(create, 0)
        create.findViewById<View>(R.id.ll_select_recipients).performClick()
        // Going back out of the reopened picker must leave the earlier pick in place, which the
        // send toast below confirms.
        childResult(create, NotificationRecipientsActivity::class.java) { it.onBackPressed() }
        create.findViewById<View>(R.id.llLandingContainer).performClick()
        // performItemClick with a null view still fires the list's item click listener for
        // position 0.
        childResult(create, LandingActivity::class.java) { it.findViewById<ListView>(R.id.lv_landing).performItemClick(null, 0, 0) }
        create.findViewById<EditText>(R.id.et_notification_title).setText("Holiday")
        create.findViewById<Button>(R.id.b_done).performClick()
        assertEquals(create.getString(R.string.sending_notification_check_notification_for_details), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPictureIsJudgedByItsRatioBeforeRounding() {
        signIn("tutor")
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val create = Robolectric.buildActivity(CreateNotificationsActivity::class.java).setup().get()
        fun attachIsRight(picture: Uri): Boolean {
            create.findViewById<View>(R.id.iv_add_attachment).performClick()
            // Choosing the sheet item starts a picker for result, whose answer is faked with a
            // SELECTED_PHOTOS list holding only the given URI.
            create.onBottomSheetItemSelected(MyBottomSheetDTO("", null, 1), null)
            val pick = shadowOf(create).nextStartedActivityForResult
            shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", arrayListOf(picture)))
            return create.findViewById<View>(R.id.ll_image_resolution_correct).visibility == View.VISIBLE
        }
        // Writes a real PNG of the given size into the cache directory with ImageIO, so the screen
        // can read its width and height.
        fun png(width: Int, height: Int): Uri = Uri.fromFile(File(create.cacheDir, "${width}x$height.png")
            .also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) })
        // 1600 x 900 is exactly 16:9, about 1.78, and passes; 1500 x 520 is about 2.88 and fails.
        assertTrue(attachIsRight(png(1600, 900)))
        assertFalse(attachIsRight(png(1500, 520)))
        // A picture whose path cannot be resolved is judged as the wrong size.
        assertFalse(attachIsRight(Uri.parse("content://media/external/images/media/7")))
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.ll_image_resolution_incorrect).visibility)
    }

    @Test
    fun anEditedOneKeepsItsServerPicture() {
        signIn("tutor")
        val later = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(Date(System.currentTimeMillis() + 86_400_000))
        // The seeded notification gets a server image URL and name before the edit screen is built
        // from it.
        seed("Science Fair", later).apply { addProperty("imageUrl", "https://valmera.test/poster.png"); addProperty("imageName", "poster.png") }
        // Gson turns the stored JSON into the NotificationData that the edit screen receives as
        // PARAM_NOTIFICATION_DATA.
        val data = backend.gson.fromJson(backend.list("notifications").single(), co.valmera.app.data.model.notifications.NotificationData::class.java)
        val edit = Robolectric.buildActivity(CreateNotificationsActivity::class.java,
            Intent().putExtra(CreateNotificationsActivity.PARAM_NOTIFICATION_DATA, data)).setup().get()
        edit.findViewById<EditText>(R.id.et_notification_text).setText("Bring the poster")
        edit.findViewById<Button>(R.id.b_done).performClick()
        waitFor { backend.list("notifications").single()["message"].asString == "Bring the poster" }
        // Saving a text change must leave the server image URL as it was.
        assertEquals("https://valmera.test/poster.png", backend.list("notifications").single()["imageUrl"].asString)
    }

    @Test
    fun studentCannotDeleteAReceivedOne() {
        // Seeded with its default creator 1 and recipient 2, then opened by the student with
        // PARAM_TYPE SENT.
        seed("Holiday", "")
        signIn("student")
        val intent = Intent(ApplicationProvider.getApplicationContext(), NotificationDetailActivity::class.java)
            .putExtra("PARAM_NOTIFICATION_DATA", backend.gson.fromJson(backend.list("notifications").single(), co.valmera.app.data.model.notifications.NotificationData::class.java))
            .putExtra("PARAM_TYPE", "SENT")
        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, intent).setup().get()
        detail.onOptionsItemSelected(RoboMenuItem(R.id.option_delete))
        waitFor { ShadowToast.getTextOfLatestToast() == detail.getString(R.string.cant_delete_this_notification) }
        // The refusal leaves the backend's single notification in place.
        assertEquals(1, backend.list("notifications").size)
    }

    @Test
    fun aTwoLetterTitleAndAPastTimeAreRefused() {
        signIn("tutor")
        val create = Robolectric.buildActivity(CreateNotificationsActivity::class.java,
            Intent().putExtra(CreateNotificationsActivity.PARAM_NOTIFICATION_TITLE_TEXT, "Hi")).setup().get()
        pickRecipients(create, 1)
        create.findViewById<View>(R.id.llLandingContainer).performClick()
        childResult(create, LandingActivity::class.java) { it.findViewById<ListView>(R.id.lv_landing).performItemClick(null, 1, 1) }
        val send = create.findViewById<Button>(R.id.b_done)
        send.performClick()
        assertEquals(create.getString(R.string.enter_title_min_3_char), ShadowToast.getTextOfLatestToast())

        create.findViewById<EditText>(R.id.et_notification_title).setText("Hi all")
        create.findViewById<SwitchCompat>(R.id.sw_later_schedule).isChecked = true
        // Sleeps 5 ms so the clock has moved past the moment the schedule switch was turned on
        // before send is pressed.
        Thread.sleep(5)
        send.performClick()
        assertEquals(create.getString(R.string.notification_time_should_after_current_time), ShadowToast.getTextOfLatestToast())
        // No upload service was started, so neither refused attempt sent anything.
        assertEquals(null, shadowOf(create).nextStartedService)
    }

    @Test
    fun theFabCreatesOnlyWhenTheOrgAllowsIt() {
        signIn("tutor")
        val panel = Robolectric.buildActivity(NotificationPanelActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.ll_help_videos).visibility)
        panel.findViewById<FloatingActionButton>(R.id.fab_notification).performClick()
        assertEquals(CreateNotificationsActivity::class.java.name, shadowOf(panel).nextStartedActivity.component!!.className)

        val prefs = co.valmera.app.utils.prefs.PrefsHelper(ApplicationProvider.getApplicationContext())
        // Copies the stored org settings with createNotifications set to 0 and saves them; a new
        // panel is built afterwards rather than reusing the first.
        prefs.orgSettings = co.valmera.app.data.model.splash.OrgSettingsResponse(prefs.orgSettings!!.data!!.copy(createNotifications = 0))
        val gated = Robolectric.buildActivity(NotificationPanelActivity::class.java).setup().get()
        gated.findViewById<FloatingActionButton>(R.id.fab_notification).performClick()
        // With creation off, the button starts no activity and shows a dialog with the help chat
        // message instead.
        assertEquals(null, shadowOf(gated).nextStartedActivity)
        assertEquals(gated.getString(R.string.notif_help_chat_message),
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }
}
