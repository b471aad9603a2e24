/*
 * Maps the payments JSON through Gson's SerializedName keys: data holds responseData, which holds
 * the Summary totals and the InstalmentData lists of FeeTransaction. Each link from data down to
 * the instalment lists is nullable, so a reader null-checks its way down.
 */
package co.valmera.app.data.model.studentprofile.payments

import co.valmera.app.data.model.payments.transactions.FeeTransaction
import com.google.gson.annotations.SerializedName

/**
 * A user's payments: the totals and the due, upcoming and paid instalments.
 */
class PaymentsResponseModel(@SerializedName("data") val data: Data?) {

    class Data(@SerializedName("responseData") val responseData: ResponseData?) {

        /**
         * The = 0 defaults apply only when Kotlin code calls this constructor without those
         * arguments; a deserializer that skips the constructor does not apply them, so both can
         * still be null.
         */
        class ResponseData(
            @SerializedName("summary") val summary: Summary?,
            @SerializedName("instalmentData") val instalmentData: InstalmentData?,
            @SerializedName("hasFacultyAccess") val hasFacultyAccess: Int? = 0,
            @SerializedName("isProTutor") val isProTutor: Int? = 0
        )
    }

    class Summary(
        @SerializedName("totalAmount") val totalAmount: Double,
        @SerializedName("paidAmount") val paidAmount: Double,
        @SerializedName("dueAmount") val dueAmount: Double
    )

    /**
     * All three lists hold the same FeeTransaction type; the list an instalment sits in tells due,
     * upcoming and paid apart.
     */
    class InstalmentData(
        @SerializedName("dueInstalments") val dueInstalments: ArrayList<FeeTransaction>?,
        @SerializedName("upcomingInstalments") val upcomingInstalments: ArrayList<FeeTransaction>?,
        @SerializedName("paidInstalments") val paidInstalments: ArrayList<FeeTransaction>?
    )

    /** One fee record with all its instalments. */
    class FeeRecordData(
        @SerializedName("id") val id: Int,
        @SerializedName("feeName") val feeName: String?,
        @SerializedName("student") val student: FeeTransaction.Student?,
        @SerializedName("transactions") val transactions: ArrayList<FeeTransaction>?
    )
}
