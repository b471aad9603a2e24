/*
 * Carries one listed notification as a Parcelable data class, and NotificationsResponse wraps a
 * list of them. The Parcel constructor reads thirteen values by position, in the order
 * writeToParcel writes them. Each one is a nullable string except sendSMS.
 */
package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable

/**
 * A notification as the backend lists it; [type] is its title.
 */
data class NotificationData(
    var _id: String? = null,
    var type: String? = null,
    var message: String? = null,
    var sendSMS: Int? = null,
    var deeplinkForEdit: String? = null,
    var scheduledAt: String? = null,
    var imageUrl: String? = null,
    var imageName: String? = null,
    var recipients: String? = null,
    var notificationDate: String? = null,
    var iconUrl: String? = null,
    var tutorName: String? = null,
    var createdAt: String? = null
) : Parcelable {

    /**
     * The fourth slot is sendSMS, read with readValue and cast with as?. A null written by
     * writeValue comes back as null, and a non-Int value also yields null instead of throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
    )

    /**
     * The order here is the contract with the Parcel constructor; moving one line shifts every
     * later field into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(type)
        parcel.writeString(message)
        parcel.writeValue(sendSMS)
        parcel.writeString(deeplinkForEdit)
        parcel.writeString(scheduledAt)
        parcel.writeString(imageUrl)
        parcel.writeString(imageName)
        parcel.writeString(recipients)
        parcel.writeString(notificationDate)
        parcel.writeString(iconUrl)
        parcel.writeString(tutorName)
        parcel.writeString(createdAt)
    }

    override fun describeContents(): Int = 0

    /**
     * The platform calls createFromParcel when unbundling and newArray when it needs a typed array
     * of this class.
     */
    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel) = NotificationData(parcel)
        override fun newArray(size: Int): Array<NotificationData?> = arrayOfNulls(size)
    }
}

/** The list of one kind of notifications, with the user's scheduled count. */
data class NotificationsResponse(
    val data: ArrayList<NotificationData>? = null,
    val scheduledCount: Int? = null
)
