package app.pivo.android.plussdk.util;

import android.graphics.Rect;

/**
 * The pro SDK's tracking listener, with the box as the plus SDK also hands it on: scaled to the
 * view, or null while nothing is tracked.
 */
public interface ITrackingListener extends app.pivo.android.prosdk.util.ITrackingListener {
    /**
     * The default is empty, so implementers override only the overloads they use.
     */
    default void onTracking(Rect rect) {
    }
}
