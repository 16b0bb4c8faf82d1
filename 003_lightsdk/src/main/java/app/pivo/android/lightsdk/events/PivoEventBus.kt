/*
 * Acts as a process-wide publish/subscribe hub built on RxJava PublishSubjects. Each integer
 * subject code maps to one lazily created subject, and subscriptions are grouped under a lifecycle
 * key so that unregister can dispose them together. Callers pick codes from the constants at the
 * end, which the Subject IntDef lists for lint checks. Publishers and subscribers meet only
 * through the shared code.
 */
package app.pivo.android.lightsdk.events

import android.util.Log
import android.util.SparseArray

import androidx.annotation.IntDef

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object PivoEventBus {

    /**
     * Subjects by code; getSubject fills it on first use by either subscribe or publish.
     */
    private val sSubjectMap = SparseArray<PublishSubject<Any>>()
    /**
     * Key lookup uses equals/hashCode, so two equal lifecycle objects share one group.
     */
    private val sSubscriptionsMap = HashMap<Any, CompositeDisposable>()

    @IntDef(
            INVALID_REPLY_RECEIVED, CONNECTION_COMPLETED, CONNECTION_FAILED, SCAN_DEVICE,
            BATTERY_LEVEL, NAME_CHANGED, DEVICE_PROFILE, LIGHT_CONTROL)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Subject

    private fun getSubject(@Subject subjectCode: Int): PublishSubject<Any> {
        var subject: PublishSubject<Any>? = sSubjectMap.get(subjectCode)
        if (subject == null) {
            subject = PublishSubject.create()

            subject!!.subscribeOn(AndroidSchedulers.mainThread())
            sSubjectMap.put(subjectCode, subject)
        }
        return subject
    }

    private fun getCompositeDisposable(lifecycle: Any): CompositeDisposable {
        var compositeDisposable: CompositeDisposable? = sSubscriptionsMap[lifecycle]
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
            sSubscriptionsMap[lifecycle] = compositeDisposable
        }
        return compositeDisposable
    }

    fun subscribe(@Subject subject: Int,
        lifecycle: Any,
        action: Consumer<Any>) {
        // Errors reaching a subscriber are logged instead of thrown, and a PublishSubject only
        // delivers messages sent after this call.
        val disposable = getSubject(subject).subscribe(action) { onSubscribeError(it) }
        getCompositeDisposable(lifecycle).add(disposable)
    }

    fun unregister(lifecycle: Any) {
        // Removing the entry matters: a disposed CompositeDisposable would dispose anything added
        // later, so the next subscribe needs a new one.
        sSubscriptionsMap.remove(lifecycle)?.dispose()
    }

    fun publish(@Subject subject: Int, message: Any) {
        getSubject(subject).onNext(message)
    }

    private fun onSubscribeError(throwable: Throwable) {
        Log.e("PivoEventBus", "Exception")
    }

    const val INVALID_REPLY_RECEIVED = -1

    const val CONNECTION_COMPLETED = 0
    const val CONNECTION_FAILED = 1
    const val SCAN_DEVICE = 2
    const val BATTERY_LEVEL = 3
    const val NAME_CHANGED = 4
    const val DEVICE_PROFILE = 5
    const val LIGHT_CONTROL = 6
}
