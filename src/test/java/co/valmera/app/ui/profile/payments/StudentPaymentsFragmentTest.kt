/*
 * Tests the payments tab of a user's profile against the backend, as a student and as a tutor.
 * openTab opens UserProfileActivity on the payments tab, takes the StudentPaymentsFragment out of
 * the pager's adapter, and returns once the refresh spinner has stopped. row lays the list out so
 * any row can be read or tapped, and tap returns the sheet a row opens. Tests then press the
 * sheet's buttons and check the started activities, toasts, started services and the records the
 * backend holds.
 */
package co.valmera.app.ui.profile.payments

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter
import co.valmera.app.ui.common.videostore.checkout
import co.valmera.app.ui.common.videostore.deliver
import co.valmera.app.ui.student.payfee.PayFeeActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StudentPaymentsFragmentTest : BackendTest() {

    /**
     * Read from ApplicationProvider on each use.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun openTab(userId: Int): Pair<UserProfileActivity, StudentPaymentsFragment> {
        // EXTRA_TAB_NAME selects the payments tab; the user id is passed as a string.
        val host = Robolectric.buildActivity(UserProfileActivity::class.java,
            UserProfileActivity.createIntent(app, "$userId").putExtra("EXTRA_TAB_NAME", "payments")).setup().get()
        val pager = host.findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        // The pager is filled after setup, so its adapter may be null or empty at first; null
        // counts as zero.
        waitFor { pager.adapter?.count ?: 0 > 0 }
        // The current item is the tab chosen by the extra; the cast fails if it is any other
        // fragment.
        val fragment = (pager.adapter as CourseTabsAdapter).getItem(pager.currentItem) as StudentPaymentsFragment
        // A null view or layout also fails the condition, so this waits both for the view and for
        // loading to end.
        waitFor { fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing == false }
        return host to fragment
    }

    private fun rows(fragment: StudentPaymentsFragment): RecyclerView = fragment.requireView().findViewById(R.id.rv_payements)

    /** The text of the list's row at [position] (the list is laid out tall enough to hold every row). */
    private fun row(fragment: StudentPaymentsFragment, position: Int): View {
        val list = rows(fragment)
        // A RecyclerView keeps view holders only for rows it has laid out, so the list is measured
        // and laid out at 1080 by 20000 pixels. A row beyond that height would give a null holder
        // and fail the !!.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A row that is itself a TextView, such as the Due, Upcoming and Paid headings, gives its own
     * text. Any other row gives its name and amount joined by a space.
     */
    private fun text(view: View): String = if (view is TextView) view.text.toString() else
        listOf(R.id.tv_transaction_name, R.id.tv_transaction_amount).joinToString(" ") { view.findViewById<TextView>(it).text.toString() }

    /** Taps the row at [position] and returns the sheet that opens. */
    private fun tap(fragment: StudentPaymentsFragment, position: Int): Dialog {
        row(fragment, position).performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun studentSeesInstalmentsPaysActiveOneAndIsToldInactiveOneCantBePaid() {
        signIn("student")
        val (host, fragment) = openTab(2)
        // Summary; due: instalment 2; upcoming: instalment 3; paid: instalment 1 and the study material.
        val texts = (0 until 8).map { text(row(fragment, it)) }
        assertEquals(listOf("Due", "Upcoming", "Paid"), listOf(texts[1], texts[3], texts[5]))
        assertTrue(texts[2].startsWith("Class 10 tuition") && texts[7].startsWith("Study material"))

        // Row 2 is the due instalment; its sheet shows the name and a pay button.
        val sheet = tap(fragment, 2)
        assertTrue(sheet.findViewById<TextView>(R.id.tv_name).run { isShown && text.startsWith("Class 10 tuition") })
        sheet.findViewById<TextView>(R.id.tv_pay_fees).performClick()
        val pay = shadowOf(host).nextStartedActivity
        assertEquals(PayFeeActivity::class.java.name, pay.component!!.className)
        // Only the tapped transaction is passed to PayFeeActivity, and its id is 2.
        assertEquals(2, pay.getParcelableArrayListExtra<FeeTransaction>("PARAM_TRANSACTIONS")!!.single().id)

        // Row 4 is the upcoming instalment: paying it gives the active-only toast and starts
        // nothing.
        tap(fragment, 4).findViewById<TextView>(R.id.tv_pay_fees).performClick()
        assertEquals(app.getString(R.string.you_can_pay_fees_active_instalments_only), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun payFeeTellsAnUnpaidCheckoutAndRecordsAPaidOne() {
        signIn("student")
        // The second transaction of the first fee record, kept as the backend's own object so its
        // isPaid can be read after each payment attempt.
        val stored = backend.list("feeRecords")[0].getAsJsonArray("transactions")[1].asJsonObject
        val transaction = backend.gson.fromJson(stored, FeeTransaction::class.java)
        val screen = Robolectric.buildActivity(PayFeeActivity::class.java,
            Intent(app, PayFeeActivity::class.java).putParcelableArrayListExtra("PARAM_TRANSACTIONS", arrayListOf(transaction))).setup().get()
        screen.findViewById<View>(R.id.btn_action).performClick()
        val request = shadowOf(screen).nextStartedActivity
        assertEquals(CommonOnlinePayActivity::class.java.name, request.component!!.className)
        // The amount passed on for payment is 5000 for this transaction.
        assertEquals(5000L, request.getLongExtra("PARAM_AMOUNT", 0))
        // With pay = false, the delivered result leaves isPaid at 0 and shows the not-completed
        // toast.
        screen.deliver(request, checkout(request, pay = false))
        assertEquals(app.getString(R.string.payment_not_completed), ShadowToast.getTextOfLatestToast())
        assertEquals(0, stored["isPaid"].asInt)

        screen.findViewById<View>(R.id.btn_action).performClick()
        val paid = shadowOf(screen).nextStartedActivity
        // A paid checkout makes the screen finish with RESULT_OK and sets isPaid to 1 on the
        // stored transaction.
        screen.deliver(paid, checkout(paid, pay = true))
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, stored["isPaid"].asInt)
    }

    @Test
    fun tutorSendsReminderAndAddingARecordNeedsFacultyAccessAndTheProPlan() {
        signIn("tutor")
        val (host, fragment) = openTab(2)
        // As tutor, the sheet of row 2 has a send-reminder button. The test waits for a stored
        // reminder, then looks for an SMS line in the backend log.
        tap(fragment, 2).findViewById<TextView>(R.id.tv_send_reminder).performClick()
        waitFor { backend.list("paymentReminders").isNotEmpty() }
        assertTrue(backend.log.any { it.startsWith("SMS to 9876500002") })

        // Without fee records the tutor sees the empty view with its add button.
        backend.array("feeRecords").run { while (size() > 0) remove(0) }
        // With every fee record removed, a fresh tab is opened so that it loads the empty list.
        val (emptyHost, empty) = openTab(2)
        val add = empty.requireView().findViewById<TextView>(R.id.empty_button)
        add.performClick()
        // Without the pro plan, the add button shows UpgradeProTutorFragment as a child fragment
        // and starts no screen.
        waitFor { empty.childFragmentManager.findFragmentByTag(UpgradeProTutorFragment.TAG) != null }
        assertNull(shadowOf(emptyHost).nextStartedActivity)

        // After user 1 gains isProTutor, loadData must run again and the presenter must report the
        // plan before the add button opens FeeRecordActivity.
        backend.user(1)!!.addProperty("isProTutor", 1)
        empty.loadData()
        waitFor { empty.presenter.isProTutor() }
        add.performClick()
        assertEquals(FeeRecordActivity::class.java.name, shadowOf(emptyHost).nextStartedActivity.component!!.className)

        // Faculty access is checked as well: with facultyAccess 0, the same button shows the
        // faculty-access error toast.
        backend.user(1)!!.addProperty("facultyAccess", 0)
        empty.loadData()
        waitFor { !empty.presenter.hasFacultyAccess() }
        add.performClick()
        assertEquals(app.getString(R.string.faculty_access_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tutorsSheetOfAnUnpaidInstalmentShowsItsOwnTaxAsTheListDoes() {
        // Before signing in, the stored second transaction is given a discounted amount of 1000,
        // tax type 2 and tax value 12. The list is expected to show 1,120, which is 1000 plus 12
        // percent of it.
        backend.list("feeRecords")[0].getAsJsonArray("transactions")[1].asJsonObject.run {
            addProperty("discountedAmount", 1000); addProperty("taxType", 2); addProperty("taxValue", 12)
        }
        signIn("tutor")
        val (_, fragment) = openTab(2)
        val listed = row(fragment, 2).findViewById<TextView>(R.id.tv_transaction_amount).text.toString()
        // The listed text doubles as the failure message; the sheet's amount must equal it
        // exactly.
        assertTrue(listed, listed.contains("1,120"))
        assertEquals(listed, tap(fragment, 2).findViewById<TextView>(R.id.tv_amount).text.toString())
    }

    @Test
    fun receiptDownloadsAfterStoragePermissionAndAnInstalmentWithoutOneSaysSo() {
        signIn("student")
        val (host, fragment) = openTab(2)
        // Row 6 is a paid row with a receipt. The first tap, made without storage permission, asks
        // for WRITE_EXTERNAL_STORAGE.
        tap(fragment, 6).findViewById<TextView>(R.id.tv_download_receipt).performClick()
        assertTrue(shadowOf(host).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Once the permission is granted, the same tap starts DownloadPaymentReceiptService.
        tap(fragment, 6).findViewById<TextView>(R.id.tv_download_receipt).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadPaymentReceiptService::class.java.name, started.component!!.className)
        // Robolectric records started services without running them, so the service is built here
        // and sent its start command. The receipt file it writes must contain the instalment name.
        Robolectric.buildService(DownloadPaymentReceiptService::class.java, started).create().startCommand(0, 1)
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "receipts/receipt_1.txt")
        waitFor { file.exists() && file.readText().contains("Class 10 tuition") }

        // Row 7, the study material, has no receipt and gives the not-available toast.
        tap(fragment, 7).findViewById<TextView>(R.id.tv_download_receipt).performClick()
        assertEquals(app.getString(R.string.receipt_not_available_currently), ShadowToast.getTextOfLatestToast())
    }
}
