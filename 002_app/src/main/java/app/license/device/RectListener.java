/*
 * A callback pair that reports either a changed bounding Rect or a reset.
 */
package app.license.device;

import android.graphics.Rect;

public interface RectListener {
    void onReset();

    void onBoundsChanged(Rect bounds);
}
