package co.valmera.app.bus.events

/** Posted on the app's event bus when something is shared. */
class ShareEvent
