package co.valmera.app.data.model.contact

import com.google.gson.annotations.SerializedName

/**
 * A person picked from the phone's contacts or typed in: name, mobile number and e-mail, as sent
 * to the server when students or faculty are added.
 */
class ContactModel {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("mobile")
    var mobile: String = ""

    @SerializedName("email")
    var email: String = ""
}
