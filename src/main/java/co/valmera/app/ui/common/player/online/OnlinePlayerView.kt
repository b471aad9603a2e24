package co.valmera.app.ui.common.player.online

import co.valmera.app.ui.base.MvpView
import com.google.gson.JsonObject

/** The online video player as its presenter answers it. */
interface OnlinePlayerView : MvpView {
    /** A hosted video's playable address, or null when the server gave none. */
    fun onVideoUrlFetched(url: String?)

    fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>)

    /** The caller's IP address ({ip}, or null when unknown) for a player error's [param]s. */
    fun onIpAddressFetched(response: JsonObject?, param: HashMap<String, Any>)
}
