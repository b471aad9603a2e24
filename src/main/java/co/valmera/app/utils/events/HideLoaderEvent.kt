package co.valmera.app.utils.events

/** Asks the screen that shows a loader to hide it. */
class HideLoaderEvent
