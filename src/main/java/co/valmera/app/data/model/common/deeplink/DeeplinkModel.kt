package co.valmera.app.data.model.common.deeplink

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A link into a screen of the app, as the server sends it: the screen's name and up to three
 * parameters (see DeeplinkHelper for what each screen reads).
 */
class DeeplinkModel : Serializable {
    @SerializedName("screen")
    var screen: String? = null

    @SerializedName("paramOne")
    var paramOne: String? = null

    @SerializedName("paramTwo")
    var paramTwo: String? = null

    @SerializedName("paramThree")
    var paramThree: String? = null
}
