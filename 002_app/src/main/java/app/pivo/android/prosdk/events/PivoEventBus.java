/*
 * Routes messages between publishers and subscribers by integer subject code, lazily creating one
 * PublishSubject per code in a static map shared by all callers. subscribe attaches a consumer to
 * that subject and files the returned Disposable under the given target object, so
 * unregister(target) ends every subscription made for it at once. publish pushes a message only to
 * subscribers present at that moment; nothing is replayed to later subscribers.
 */
package app.pivo.android.prosdk.events;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * RxJava-based event bus.
 *
 */
public final class PivoEventBus {

    /**
     * Enforced only by lint on annotated parameters; SOURCE retention means no check of the int
     * happens at runtime.
     */
    @IntDef({CONNECTION_COMPLETED, CONNECTION_FAILURE, SCAN_DEVICE, REMOTE_CONTROLLER, NAME_CHANGED, PIVO_NOTIFICATION, MAC_ADDRESS, BYPASS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Subject {
    }

    public static final int CONNECTION_COMPLETED = 0;
    public static final int CONNECTION_FAILURE = 1;
    public static final int SCAN_DEVICE = 2;
    public static final int REMOTE_CONTROLLER = 3;
    public static final int NAME_CHANGED = 4;
    public static final int PIVO_NOTIFICATION = 5;
    public static final int MAC_ADDRESS = 6;
    public static final int BYPASS = 7;

    private static SparseArray<PublishSubject<Object>> sSubjectMap = new SparseArray<>();
    /**
     * Keyed by the target's equals/hashCode, and holds the target strongly until unregister
     * removes its entry.
     */
    private static Map<Object, CompositeDisposable> sSubscriptionsMap = new HashMap<>();

    private PivoEventBus() {

    }

    @NonNull
    private static PublishSubject<Object> getSubject(@Subject int subjectCode) {
        // Created on first use by either subscribe or publish, so this never returns null.
        PublishSubject<Object> subject = sSubjectMap.get(subjectCode);
        if (subject == null) {
            subject = PublishSubject.create();
            subject.subscribeOn(AndroidSchedulers.mainThread());
            sSubjectMap.put(subjectCode, subject);
        }
        return subject;
    }

    @NonNull
    private static CompositeDisposable getCompositeDisposable(@NonNull Object target) {
        CompositeDisposable compositeDisposable = sSubscriptionsMap.get(target);
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
            sSubscriptionsMap.put(target, compositeDisposable);
        }
        return compositeDisposable;
    }

    public static void subscribe(@Subject int subjectCode, @NonNull Object target, @NonNull Consumer<Object> action) {
        Disposable disposable = getSubject(subjectCode)
                .subscribe(action, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("PivoEventBus", "Exception");
                    }
                });
        getCompositeDisposable(target).add(disposable);
    }

    public static void unregister(@NonNull Object object) {
        // Removing before disposing means a later subscribe for the same target gets a fresh
        // container, since a disposed CompositeDisposable would immediately dispose anything added
        // to it.
        CompositeDisposable compositeDisposable = sSubscriptionsMap.remove(object);
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    public static void publish(@Subject int subjectCode, @NonNull Object message) {
        // Delivered synchronously on the caller's thread to each current subscriber.
        getSubject(subjectCode).onNext(message);
    }
}
