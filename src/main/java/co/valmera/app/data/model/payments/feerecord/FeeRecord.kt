package co.valmera.app.data.model.payments.feerecord

import android.os.Parcel
import android.os.Parcelable

/**
 * A user's fee record (its instalments are FeeTransactions); screens pass it by id.
 */
class FeeRecord() : Parcelable {
    var id: Int = -1

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FeeRecord> {
        override fun createFromParcel(parcel: Parcel): FeeRecord = FeeRecord(parcel)
        override fun newArray(size: Int): Array<FeeRecord?> = arrayOfNulls(size)
    }
}
