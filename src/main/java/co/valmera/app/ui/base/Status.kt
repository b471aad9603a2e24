package co.valmera.app.ui.base

/** The state of a [Resource], as the screens that name it Status read it. */
typealias Status = ResourceStatus
