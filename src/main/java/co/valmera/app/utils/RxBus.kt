package co.valmera.app.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app-wide event bus: events sent here reach every current subscriber.
 */
class RxBus {
    private val bus = PublishSubject.create<Any>()

    fun send(event: Any) = bus.onNext(event)

    fun toObservable(): Observable<Any> = bus
}
