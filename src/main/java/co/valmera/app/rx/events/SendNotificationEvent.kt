package co.valmera.app.rx.events

/** Posted on the event bus when a notification was sent or scheduled. */
class SendNotificationEvent
