/*
 * Routes messages between library components through one lazily created PublishSubject for each
 * integer subject code. Callers subscribe with a code, a lifecycle key and a consumer; the
 * resulting disposable is filed under that key. publish pushes a message to whoever is subscribed
 * to that code at that moment. Both maps are process-wide state of this singleton, so a
 * subscription lasts until unregister is called with an equal key.
 */
package app.pivo.android.podsdk.events

import android.util.Log
import android.util.SparseArray
import androidx.annotation.IntDef
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/**
 * Kind of Event bus, easy to use across library components.
 * Subscription info is stored in map, that is keyed on a lifecycle object.
 * Calling unregister with that lifecycle disposes
 * all of its subscriptions and drops the referenced objects
 */
object PivoEventBus {

    const val INVALID_REPLY_RECEIVED = -1

    @IntDef(
        CONNECTION_COMPLETED,
        CONNECTION_FAILED,
        SCAN_DEVICE,
        BATTERY_LEVEL,
        NAME_CHANGED,
        DEVICE_PROFILE,
        MOVEMENT_NOTIFICATION,
        REMOTE_CONTROLLER,
        PAIRING,
        SOUND,
        LED
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class Subject

    const val CONNECTION_COMPLETED = 0
    const val CONNECTION_FAILED = 1
    const val SCAN_DEVICE = 2
    const val BATTERY_LEVEL = 3
    const val NAME_CHANGED = 4
    const val DEVICE_PROFILE = 5
    const val MOVEMENT_NOTIFICATION = 6
    const val REMOTE_CONTROLLER = 7
    const val PAIRING = 8
    const val SOUND = 9
    const val LED = 11

    /**
     * Entries are never removed, so each code keeps one subject for the life of the process.
     */
    private val sSubjectMap = SparseArray<PublishSubject<Any>>()
    /**
     * Keys match by equals and hashCode, and each is strongly held until unregister.
     */
    private val sSubscriptionsMap: MutableMap<Any, CompositeDisposable> = HashMap()

    private fun getSubject(@Subject subjectCode: Int): PublishSubject<Any> {
        // Publishing to a code before anyone subscribes still creates its subject, but the message
        // is dropped because PublishSubject does not replay.
        var subject = sSubjectMap[subjectCode]

        if (subject === null) {
            subject = PublishSubject.create()
            subject!!.subscribeOn(AndroidSchedulers.mainThread())

            sSubjectMap.put(subjectCode, subject)
        }

        return subject!!
    }

    private fun getCompositeDisposable(`object`: Any): CompositeDisposable {
        var disposable: CompositeDisposable? = sSubscriptionsMap[`object`]


        if (disposable == null) {
            disposable = CompositeDisposable()
            sSubscriptionsMap[`object`] = disposable
        }
        return disposable!!
    }

    fun subscribe(@Subject subject: Int, lifecycle: Any, action: Consumer<Any>) {
        // If the action throws, RxJava disposes that observer and routes the error here, so that
        // subscription stops receiving.
        val disposable =
            getSubject(subject).subscribe(action) { throwable -> logSubscribeError(throwable) }
        getCompositeDisposable(lifecycle).add(disposable)
    }

    fun unregister(lifecycle: Any) {
        // An unknown key is a no-op; after removal, a later subscribe with the same key starts a
        // fresh CompositeDisposable.
        val compositeDisposable = sSubscriptionsMap.remove(lifecycle)
        compositeDisposable?.dispose()
    }

    /**
     * Only observers subscribed before this call receive the message.
     */
    fun publish(@Subject subject: Int, message: Any) {
        getSubject(subject).onNext(message)
    }

    private fun logSubscribeError(throwable: Throwable?) {
        Log.e("PivoEventBus", "Exception: " + throwable?.message)
    }
}
