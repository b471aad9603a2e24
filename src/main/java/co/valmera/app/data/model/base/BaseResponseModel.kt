package co.valmera.app.data.model.base

/** A backend answer that carries only its message. */
open class BaseResponseModel(val message: String? = null)
