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

/**
 * Keeps one subject per event code and one disposable group per subscriber object, both created on
 * first use.
 */
object PivoEventBus {
    private val sSubjectMap = SparseArray<PublishSubject<Any>>()
    private val sSubscriptionsMap: MutableMap<Any, CompositeDisposable> = HashMap()

    @IntDef(value = [INVALID_REPLY_RECEIVED, CONNECTION_COMPLETED, CONNECTION_FAILED, SCAN_DEVICE, BATTERY_LEVEL, NAME_CHANGED, DEVICE_PROFILE, LIGHT_CONTROL])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Subject

    /**
     * Subjects are created lazily, so publishing before anyone subscribes simply drops the
     * message. The subscribeOn result is not kept, so it does not change the stored subject.
     */
    private fun getSubject(@Subject subject: Int): PublishSubject<Any> {
        var result = sSubjectMap[subject]
        if (result == null) {
            result = PublishSubject.create()
            result.subscribeOn(AndroidSchedulers.mainThread())
            sSubjectMap.put(subject, result)
        }
        return result
    }

    private fun getCompositeDisposable(`object`: Any): CompositeDisposable {
        var result = sSubscriptionsMap[`object`]
        if (result == null) {
            result = CompositeDisposable()
            sSubscriptionsMap[`object`] = result
        }
        return result
    }

    /**
     * @param subject   interested in
     * @param lifecycle  local lifecycle instance from activity/service/etc. It's used for binding; unregister
     * releases all its subscriptions
     * @param action     action which will be invoked when subject is fired
     */
    fun subscribe(@Subject subject: Int, lifecycle: Any, action: Consumer<Any>) {
        // Errors reaching the subscriber are logged instead of being thrown, which ends that
        // subscription.
        val subjectInternal = getSubject(subject)
        val disposable = subjectInternal.subscribe(action) { Log.e("PivoEventBus", "Exception") }
        // Subscriptions are grouped by lifecycle object so that one unregister call releases them
        // all.
        getCompositeDisposable(lifecycle).add(disposable)
    }

    /**
     * Unregister all subscriptions to this specific object
     * @param lifecycle  local lifecycle instance from activity/service/etc. It's used for binding; all its
     * subscriptions are released
     */
    fun unregister(lifecycle: Any) {
        // Removing the group also means a later subscribe with the same object starts a fresh
        // group instead of reusing a disposed one.
        sSubscriptionsMap.remove(lifecycle)?.dispose()
    }

    /**
     * @param subject   subject which will be fired
     * @param message    message which will be published
     */
    fun publish(@Subject subject: Int, message: Any) {
        // Delivered on the publishing thread to current subscribers only; there is no replay for
        // late ones.
        getSubject(subject).onNext(message)
    }

    /**
     * These values are the subject keys; each must stay unique, or two event types would share one
     * subject.
     */
    const val INVALID_REPLY_RECEIVED = -1
    const val CONNECTION_COMPLETED = 0
    const val CONNECTION_FAILED = 1
    const val SCAN_DEVICE = 2
    const val BATTERY_LEVEL = 3
    const val NAME_CHANGED = 4
    const val DEVICE_PROFILE = 5
    const val LIGHT_CONTROL = 6
}
