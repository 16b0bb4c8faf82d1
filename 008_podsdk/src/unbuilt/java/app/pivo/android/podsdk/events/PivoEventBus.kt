package app.pivo.android.podsdk.events

import android.util.Log
import android.util.SparseArray
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object PivoEventBus {
    /**
     * Subjects are created lazily per code and never removed, so every code used keeps its subject
     * for the life of the process.
     */
    private val sSubjectMap = SparseArray<PublishSubject<Any>>()
    /**
     * Keyed by the lifecycle object itself, so equals and hashCode of that object decide which
     * subscriptions are grouped together.
     */
    private val sSubscriptionsMap = mutableMapOf<Any, CompositeDisposable>()

    /**
     * Codes must stay distinct; two names sharing a value would share one subject. Code 10 is not
     * assigned.
     */
    const val INVALID_REPLY_RECEIVED = -1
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


    @Retention(AnnotationRetention.SOURCE)
    annotation class Subject

    private fun getSubject(@Subject subjectCode: Int): PublishSubject<Any> {
        var subject = sSubjectMap.get(subjectCode)
        if (subject == null) {
            subject = PublishSubject.create()
            // The returned Observable is discarded, so this call does not change where items are
            // delivered; onNext runs on the publisher's thread.
            subject.subscribeOn(AndroidSchedulers.mainThread())
            sSubjectMap.put(subjectCode, subject)
        }
        return subject
    }

    private fun getCompositeDisposable(key: Any): CompositeDisposable {
        var disposable: CompositeDisposable? =
            sSubscriptionsMap.get(key)
        if (disposable == null) {
            disposable = CompositeDisposable()
            sSubscriptionsMap[key] = disposable
        }
        return disposable
    }

    /**
     * Subscribe to observable.
     *
     * @param subject   The identifier of the observable.
     * @param lifecycle Activity/Fragment/View/whatever that decides the lifecycle.
     * @param action    The action to be invoked when observable item received.
     */
    fun subscribe(
        @Subject subject: Int,
        lifecycle: Any,
        action: Consumer<Any>
    ) {
        // Errors are only logged; after an error the subject terminates and later publishes on
        // that code reach no one.
        val disposable: Disposable = getSubject(subject)
            .subscribe(action
            ) { throwable ->
                Log.e(
                    "PivoEventBus",
                    "Exception: " + throwable?.message
                )
            }

        // Multiple subscriptions from the same lifecycle accumulate here until unregister is
        // called.
        getCompositeDisposable(lifecycle).add(disposable)
    }

    /**
     * Unregister lifecycle and with it all corresponding subscriptions.
     *
     * @param lifecycle Activity/Fragment/View/whatever to be unregistered.
     */
    fun unregister(lifecycle: Any) {
        // Removing before disposing means a later subscribe with the same lifecycle starts a fresh
        // CompositeDisposable rather than a disposed one.
        sSubscriptionsMap.remove(lifecycle)?.dispose()
    }

    /**
     * Publish an observable item to the corresponding subject.
     *
     * @param subject The identifier of the subject.
     * @param message The message being published.
     */
    fun publish(@Subject subject: Int, message: Any) {
        // PublishSubject does not replay, so a message published before anyone subscribes to that
        // code is lost.
        getSubject(subject).onNext(message)
    }
}
