package co.valmera.app.utils.events

/**
 * Sent on the app's event bus when classes were created, changed or ended, so that lists reload.
 * [endFlag] tells that a live class has just ended.
 */
class ClassesUpdatedEvent(val endFlag: Boolean? = false)
