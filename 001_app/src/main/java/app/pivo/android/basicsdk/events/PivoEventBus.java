/*
 * Static, process-wide event bus keyed by integer event codes and built on RxJava subjects. Each
 * code gets one subject, created lazily on its first subscribe or publish call. The code's entry
 * in sSubjectTypeMap decides whether that subject replays the latest value (BEHAVIOR) or only
 * forwards new ones (PUBLISH). subscribe files each subscription's Disposable under a
 * caller-chosen target object, and unregister disposes all of that target's subscriptions at once.
 */
package app.pivo.android.basicsdk.events;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public final class PivoEventBus {
    public static final int CONNECTION_COMPLETED = 0;
    public static final int CONNECTION_FAILURE = 1;
    public static final int SCAN_DEVICE = 2;
    public static final int REMOTE_CONTROLLER = 3;
    public static final int NAME_CHANGED = 4;
    public static final int MAC_ADDRESS = 6;
    @Deprecated
    public static final int BYPASS = 7;
    public static final int REMOTE_CONTROLLER_MODE = 8;
    public static final int PIVO_NOTIFICATION = 5;
    /**
     * Codes missing from this map make get return null, so getSubject falls through to a
     * PublishSubject for them.
     */
    private static final SparseArray<SubjectType> sSubjectTypeMap;

    static {
        sSubjectTypeMap = new SparseArray<>();
        sSubjectTypeMap.put(CONNECTION_COMPLETED, SubjectType.PUBLISH);
        sSubjectTypeMap.put(CONNECTION_FAILURE, SubjectType.PUBLISH);
        sSubjectTypeMap.put(SCAN_DEVICE, SubjectType.PUBLISH);
        sSubjectTypeMap.put(REMOTE_CONTROLLER, SubjectType.PUBLISH);
        sSubjectTypeMap.put(NAME_CHANGED, SubjectType.PUBLISH);
        sSubjectTypeMap.put(PivoEventBus.MAC_ADDRESS, SubjectType.PUBLISH);
        sSubjectTypeMap.put(PivoEventBus.BYPASS, SubjectType.PUBLISH);
        sSubjectTypeMap.put(PivoEventBus.REMOTE_CONTROLLER_MODE, SubjectType.BEHAVIOR);
        sSubjectTypeMap.put(PivoEventBus.PIVO_NOTIFICATION, SubjectType.PUBLISH);
    }

    /**
     * Subjects are never removed, so every target subscribing to one code shares the same subject
     * for the life of the process.
     */
    private static SparseArray<Subject<Object>> sSubjectMap = new SparseArray<>();
    private static Map<Object, CompositeDisposable> sSubscriptionsMap = new HashMap<>();

    private PivoEventBus() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private static Subject<Object> getSubject(@PivoEventCode int pivoEventCode) {
        Subject<Object> subject = sSubjectMap.get(pivoEventCode);
        if (subject == null) {
            // Only REMOTE_CONTROLLER_MODE is BEHAVIOR. A mode published before anyone subscribes
            // is still delivered to a later subscriber, whereas a late SCAN_DEVICE subscriber
            // misses earlier scans.
            if (sSubjectTypeMap.get(pivoEventCode) == SubjectType.BEHAVIOR) {
                subject = BehaviorSubject.create();
            } else {
                subject = PublishSubject.create();
            }

            sSubjectMap.put(pivoEventCode, subject);
        }
        return subject;
    }

    @NonNull
    private static CompositeDisposable getCompositeDisposable(@NonNull final Object target) {
        CompositeDisposable disposable = sSubscriptionsMap.get(target);
        if (disposable == null) {
            disposable = new CompositeDisposable();
            sSubscriptionsMap.put(target, disposable);
        }
        return disposable;
    }

    public static void subscribe(@PivoEventCode int pivoEventCode, @NonNull final Object target, @NonNull Consumer<Object> consumer) {
        // If the consumer throws, RxJava passes the error to this handler, which only logs it, and
        // that subscription receives no further events.
        final Disposable disposable = getSubject(pivoEventCode).subscribe(consumer, throwable -> Log.e("PivoEventBus", "Exception"));

        getCompositeDisposable(target).add(disposable);
    }

    public static void unregister(@NonNull Object target) {
        // The entry is removed before disposing because adding to an already disposed
        // CompositeDisposable disposes the new subscription at once. Removing it lets a later
        // subscribe with the same target start a fresh group.
        final CompositeDisposable disposable = sSubscriptionsMap.remove(target);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public static void publish(@PivoEventCode int pivoEventCode, @NonNull final Object data) {
        // With no subscribers, a PublishSubject drops the data, while a BehaviorSubject keeps it
        // as the latest value.
        getSubject(pivoEventCode).onNext(data);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PivoEventCode {
    }

    public enum SubjectType {
        PUBLISH, BEHAVIOR
    }
}
