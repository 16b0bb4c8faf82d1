/*
 * Routes messages by integer channel code, creating one PublishSubject per code on first use and
 * one CompositeDisposable per lifecycle key. A caller registers a handler with subscribe under a
 * channel code and a lifecycle object, publish pushes a message to that channel's current
 * handlers, and unregister disposes every subscription added under that key. A PublishSubject
 * replays nothing, so a message published before its handler subscribes is not delivered to that
 * handler.
 */
package app.pivo.android.micsdk.events

import android.util.SparseArray
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.HashMap
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object PivoEventBus {
    @Retention(AnnotationRetention.SOURCE)
    annotation class Subject

    private val sSubjectMap = SparseArray<PublishSubject<Any>>()
    /**
     * Keyed by the lifecycle object's equals and hashCode, and an entry stays until unregister is
     * called with an equal key.
     */
    private val sSubscriptionsMap = HashMap<Any, CompositeDisposable>()
    private fun getSubject(@Subject subjectCode: Int): PublishSubject<Any> {
        var subject = sSubjectMap[subjectCode]
        if (subject == null) {
            subject = PublishSubject.create()
            subject!!.subscribeOn(AndroidSchedulers.mainThread())
            sSubjectMap.put(subjectCode, subject)
        }
        return subject
    }

    private fun getCompositeDisposable(lifecycle: Any): CompositeDisposable {
        var compositeDisposable: CompositeDisposable? = sSubscriptionsMap.get(lifecycle)
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
            sSubscriptionsMap[lifecycle] = compositeDisposable
        }
        return compositeDisposable
    }

    fun subscribe(
        @Subject subject: Int, lifecycle: Any,
        action: Consumer<Any?>
    ) {
        val d = getSubject(subject).subscribe(
            action,
            // errors are reported but do not reach the subscriber
            Consumer<Throwable> { it.printStackTrace() }
        )
        getCompositeDisposable(lifecycle).add(d)
    }

    fun unregister(lifecycle: Any) {
        // The entry is removed before disposing, so a later subscribe with the same key gets a new
        // CompositeDisposable; a disposed one would dispose each newly added subscription at once.
        val compositeDisposable = sSubscriptionsMap.remove(lifecycle)
        compositeDisposable?.dispose()
    }

    fun publish(@Subject subject: Int, message: Any) {
        val publishSubject = getSubject(subject)
        publishSubject.onNext(message)
    }

    /**
     * Codes passed as subject: each distinct value gets its own subject, so a publisher reaches
     * only handlers that subscribed with the same code.
     */
    const val INVALID_REPLY = -1
    const val CONNECTION_COMPLETED = 0
    const val CONNECTION_FAILURE = 1
    const val SCAN_DEVICE = 2
    const val SYSTEM_NOTIFICATION = 3
    const val NAME_CHANGED = 4
    const val MAC_ADDRESS = 5
    const val SERIAL_NUMBER = 6
    const val VERSION_NOTIFICATION = 7
    const val CONTROL_NOTIFICATION = 8
    const val PIVO_NOTIFICATION = 9
    const val PIVO_HEADSET_STATUS = 10
    const val PIVO_HEADSET_BYPASS = 11
}
