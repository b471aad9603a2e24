/*
 * Carries one instalment both as a Gson-mapped object and as a Parcelable. SerializedName pins
 * each JSON key to its field. The five explicit getters return the same @JvmField values that Java
 * callers can also read directly. Parceling flattens the nested student into its id and name.
 */
package co.valmera.app.data.model.payments.transactions

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One instalment of a user's fee record. Its callers read both the fields and Java-style getters,
 * so the fields are plain JVM fields and the getters are functions.
 */
class FeeTransaction() : Parcelable {

    @JvmField @SerializedName("id") var id: Int = 0
    @JvmField @SerializedName("userFeeId") var userFeeId: Int = 0
    @JvmField @SerializedName("transactionName") var transactionName: String? = null
    @JvmField @SerializedName("instalmentNumber") var instalmentNumber: Int = 0
    @JvmField @SerializedName("discountedAmount") var discountedAmount: Double = 0.0
    @JvmField @SerializedName("taxType") var taxType: Int = 0
    @JvmField @SerializedName("taxValue") var taxValue: Double = 0.0
    @JvmField @SerializedName("dueDate") var dueDate: String? = null
    @JvmField @SerializedName("receiptDate") var receiptDate: String? = null
    @JvmField @SerializedName("remarks") var remarks: String? = null
    @JvmField @SerializedName("paymentMode") var paymentMode: String? = null
    @JvmField @SerializedName("receiptUrl") var receiptUrl: String? = null
    /**
     * Starts as an empty Student (id 0, no name), so a freshly built instance can be parceled
     * without a null check.
     */
    @JvmField @SerializedName("student") var student: Student = Student()
    @JvmField @SerializedName("isPaid") var isPaid: Int = 0
    @JvmField @SerializedName("isActive") var isActive: Int = 0
    @JvmField @SerializedName("ezEMIActive") var ezEMIActive: Int = 0

    fun getDueDate(): String? = dueDate

    fun getReceiptDate(): String? = receiptDate

    fun getStudent(): Student = student

    fun getTransactionName(): String? = transactionName

    fun getUserFeeId(): Int = userFeeId

    /** Whose instalment it is. */
    class Student(@SerializedName("id") var id: Int = 0, @SerializedName("name") var name: String? = null)

    /**
     * Reads in exactly the order writeToParcel writes. Any change to one side must be mirrored on
     * the other, or every later field is read from the wrong slot.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        userFeeId = parcel.readInt()
        transactionName = parcel.readString()
        instalmentNumber = parcel.readInt()
        discountedAmount = parcel.readDouble()
        taxType = parcel.readInt()
        taxValue = parcel.readDouble()
        dueDate = parcel.readString()
        receiptDate = parcel.readString()
        remarks = parcel.readString()
        paymentMode = parcel.readString()
        receiptUrl = parcel.readString()
        /**
         * The student arrives as two consecutive values, id then name, and is rebuilt into a new
         * Student object.
         */
        student = Student(parcel.readInt(), parcel.readString())
        isPaid = parcel.readInt()
        isActive = parcel.readInt()
        ezEMIActive = parcel.readInt()
    }

    /**
     * Mirrors the Parcel constructor field for field. discountedAmount and taxValue go as doubles,
     * the rest as ints or strings.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(userFeeId)
        parcel.writeString(transactionName)
        parcel.writeInt(instalmentNumber)
        parcel.writeDouble(discountedAmount)
        parcel.writeInt(taxType)
        parcel.writeDouble(taxValue)
        parcel.writeString(dueDate)
        parcel.writeString(receiptDate)
        parcel.writeString(remarks)
        parcel.writeString(paymentMode)
        parcel.writeString(receiptUrl)
        // The student is flattened to id, then name; a null name is written as a null string and
        // comes back as null.
        parcel.writeInt(student.id)
        parcel.writeString(student.name)
        parcel.writeInt(isPaid)
        parcel.writeInt(isActive)
        parcel.writeInt(ezEMIActive)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FeeTransaction> {
        override fun createFromParcel(parcel: Parcel): FeeTransaction = FeeTransaction(parcel)
        override fun newArray(size: Int): Array<FeeTransaction?> = arrayOfNulls(size)
    }
}
