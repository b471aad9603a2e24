package co.valmera.app.ui.antmedia.ui.session.hms

/** Hand-raise states that peers' metadata and broadcasts carry by name. */
enum class HandRaiseRole { HR_NONE, HR_REQ, HR_ACC, HR_REQ_REJ, HR_REQ_WITHDRAW, HR_REQ_ACC_WITHDRAW }
