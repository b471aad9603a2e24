/*
 * Loads the org's students. When the intent carries a coupon as JSON, it lets the tutor check some
 * students and sends the coupon with their ids as studentIds. Without that JSON, the names are
 * only listed. After a successful send it broadcasts CouponsChangedEvent and opens the coupon's
 * details as editable.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.bus.events.CouponsChangedEvent
import co.valmera.app.ui.tutor.couponManagement.CouponLinesActivity
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.gson.JsonArray
import com.google.gson.JsonParser

/**
 * The students of a private coupon: pick some of the org's students and submit the coupon that
 * PARAM_COUPON_BUNDLE holds (created, or edited with PARAM_EDIT_COUPON). Opened from a public
 * coupon's details ("COUPON_DETAILS_SCREEN"), it lists the students it is for: all of them.
 */
class CouponStudentSelection : CouponLinesActivity() {
    override val titleRes = R.string.coupon_students

    override fun load() {
        // The coupon as a JSON string, parsed only on submit.
        val bundle = intent.getStringExtra("PARAM_COUPON_BUNDLE")
        call(service.getStudents()) { answer ->
            val students = answer.items()
            if (bundle == null) {
                showLines(students.map { it["name"].asString })
                // The read-only path: no check boxes, and the submit button is left as the layout
                // has it.
                return@call
            }
            showLines(students.map { it["name"].asString }, ListView.CHOICE_MODE_MULTIPLE)
            findViewById<Button>(R.id.b_coupon_lines_submit).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val ids = JsonArray()
                    // Checked positions map back to students in the order they were shown. Ids are
                    // copied as raw JSON values.
                    students.forEachIndexed { i, s -> if (list.isItemChecked(i)) ids.add(s["id"]) }
                    // A submit with no student checked only shows a toast and sends nothing.
                    if (ids.size() == 0) showToast(R.string.select_atleast_one_student) else submit(bundle, ids)
                }
            }
        }
    }

    private fun submit(bundle: String, studentIds: JsonArray) {
        // Any studentIds already in the bundle are replaced.
        val coupon = JsonParser.parseString(bundle).asJsonObject.apply { add("studentIds", studentIds) }
        val isEdit = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        // With no code in the bundle, the request goes out with an empty code.
        val code = coupon["code"]?.asString ?: ""
        showLoading()
        call(if (isEdit) service.updateCoupon(code, coupon) else service.createCoupon(coupon)) {
            hideLoading()
            showMessage(if (isEdit) R.string.coupon_updated_successfully else R.string.coupon_created_successfully)
            (application as ValmeraApplication).getEventBus().send(CouponsChangedEvent())
            // Prefers the code in the backend's answer and falls back to the one sent. This screen
            // stays open underneath.
            startActivity(Intent(this, CouponDetails::class.java)
                .putExtra(CouponDetails.PARAM_COUPON_CODE, it.data?.coupon?.code ?: code)
                .putExtra(CouponDetails.PARAM_IS_EDITABLE, true))
        }
    }
}
