/*
 * Routes messages between components by integer code. Each code lazily gets one PublishSubject,
 * subscribe attaches a consumer and files its disposable under a lifecycle key, and unregister
 * disposes everything filed under that key. Because subjects do not replay, a message published
 * before anyone subscribes to its code is lost.
 */
package app.pivo.android.podsdk.events

import android.util.Log
import android.util.SparseArray
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object PivoEventBus {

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

	private val sSubjectMap = SparseArray<PublishSubject<Any>>()
	/**
	 * Holds one CompositeDisposable per lifecycle object, so a single unregister call ends all of
	 * that owner's subscriptions.
	 */
	private val sSubscriptionsMap: MutableMap<Any, CompositeDisposable> = mutableMapOf()

	@Retention(AnnotationRetention.SOURCE)
	annotation class Subject

	private fun getSubject(@Subject subjectCode: Int): PublishSubject<Any> {
		return sSubjectMap[subjectCode]
			?: PublishSubject.create<Any>().apply {
				subscribeOn(AndroidSchedulers.mainThread())
				sSubjectMap.put(subjectCode, this)
			}
	}

	private fun getCompositeDisposable(lifecycle: Any): CompositeDisposable {
		return sSubscriptionsMap[lifecycle]
			?: run {
				CompositeDisposable()
					.also {
						sSubscriptionsMap[lifecycle] = it
					}
			}
	}

	fun subscribe(
		@Subject subject: Int,
		lifecycle: Any,
		action: Consumer<Any>
	) {
		val subjectObservable = getSubject(subject)
		// Errors that reach a subscriber are logged rather than thrown.
		val disposable = subjectObservable.subscribe(action,
			Consumer { Log.e("PivoEventBus", "Exception: " + it?.message) })
		getCompositeDisposable(lifecycle).add(disposable)
	}

	fun unregister(lifecycle: Any) {
		// An unknown key is a no-op, and a later subscribe with the same key starts a fresh
		// container.
		sSubscriptionsMap.remove(lifecycle)
			?.dispose()
	}

	fun publish(@Subject subject: Int, message: Any) {
		getSubject(subject)
			.onNext(message)
	}
}
