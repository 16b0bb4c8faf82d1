/*
 * Routes messages by integer channel through one RxJava PublishSubject per channel, created on
 * first use. Listeners subscribe under a string key, and their disposables are grouped per key so
 * that unregister with that key ends them all at once. A PublishSubject replays nothing, so only
 * listeners already subscribed receive a message.
 */
package app.pivo.android.micsdk.events

import android.util.Log
import android.util.SparseArray
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object PivoEventBus {
    /**
     * Maps each channel id to its subject; entries are added here and never removed.
     */
    private val sSubjectMap = SparseArray<PublishSubject<Any>?>()
    private val sSubscriptionsMap = HashMap<Any, CompositeDisposable?>()

    @Retention(AnnotationRetention.SOURCE)
    annotation class Subject

    private fun getSubject(@Subject subject: Int): PublishSubject<Any> {
        var publishSubject = sSubjectMap[subject]
        if (publishSubject == null) {
            publishSubject = PublishSubject.create()
            publishSubject!!.subscribeOn(AndroidSchedulers.mainThread())
            sSubjectMap.put(subject, publishSubject)
        }
        return publishSubject
    }

    private fun getCompositeDisposable(`object`: String): CompositeDisposable? {
        var subscription: CompositeDisposable? = sSubscriptionsMap[`object`]
        if (subscription == null) {
            subscription = CompositeDisposable()
            sSubscriptionsMap[`object`] = subscription
        }
        return subscription
    }

    /**
     * If action throws, the error consumer only logs the exception.
     */
    fun subscribe(@Subject subject: Int, lifecycle: String, action: Consumer<Any>) {
        val publisher = getSubject(subject)
        val disposable = publisher.subscribe(
            action,
            Consumer { e: Throwable? ->
                Log.e(
                    "PivoEventBus",
                    "Exception"
                )
            })
        val composite = getCompositeDisposable(lifecycle)
        composite!!.add(disposable)
    }

    /**
     * Disposing the removed group stops every subscription made under that key; an unknown key
     * does nothing.
     */
    fun unregister(lifecycle: Any) {
        val subscription = sSubscriptionsMap.remove(lifecycle)
        if (subscription != null) subscription.dispose()
    }

    /**
     * Subscribers on this channel get the message on the caller's thread; with none subscribed, it
     * is dropped.
     */
    fun publish(@Subject subject: Int, message: Any) {
        getSubject(subject).onNext(message)
    }

    /**
     * Channel ids for subscribe and publish; -1 through 11 are distinct, so each gets its own
     * subject.
     */
    const val INVALID_REPLY: Int = -1
    const val CONNECTION_COMPLETED: Int = 0
    const val CONNECTION_FAILURE: Int = 1
    const val SCAN_DEVICE: Int = 2
    const val SYSTEM_NOTIFICATION: Int = 3
    const val NAME_CHANGED: Int = 4
    const val MAC_ADDRESS: Int = 5
    const val SERIAL_NUMBER: Int = 6
    const val VERSION_NOTIFICATION: Int = 7
    const val CONTROL_NOTIFICATION: Int = 8
    const val PIVO_NOTIFICATION: Int = 9
    const val PIVO_HEADSET_STATUS: Int = 10
    const val PIVO_HEADSET_BYPASS: Int = 11
}
