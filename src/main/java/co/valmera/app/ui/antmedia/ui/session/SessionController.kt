package co.valmera.app.ui.antmedia.ui.session

import androidx.lifecycle.MutableLiveData

/** Whether the session's controls are active. */
class SessionController {
    val activeState = MutableLiveData(false)
    var isActive = false
}
