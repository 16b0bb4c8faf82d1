/*
 * Bridges a native object tracker. The static block loads objtracking-lib when the class first
 * initialises. startTracking records the frame size, turns the Rect into a size and a top-left
 * corner, and passes them to the native init call. Later frames go through updateFrameCameraApi1.
 * Results come back through CallbackTrack, which forwards them to the listener.
 */
package app.pivo.android.prosdk;

import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.Keep;

import app.pivo.android.prosdk.util.ITrackingListener;

public class ActionTracker {

    public int frameHeight = 0;
    public int frameWidth = 0;

    public ITrackingListener listener;

    static {
        // The message is logged before loadLibrary, so it appears even if loading then fails.
        Log.d("ActionTracking", "Tracker native is loaded!");
        System.loadLibrary("objtracking-lib");
    }

    public void startTracking(byte[] yuvData, int orientation, int frameWidth, int frameHeight, Rect rect, int trackType, int trackShape, int trackMode){
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // Math.abs gives a positive size even when the edges are swapped. For example, left 300
        // and right 100 give a width of 200, but rectX is still passed as rect.left, which is 300.
        int rectWidth = Math.abs(rect.left - rect.right);
        int rectHeight = Math.abs(rect.top - rect.bottom);

        initTrackerCameraApi1(yuvData, orientation, frameWidth,frameHeight,rectWidth,rectHeight,rect.left,rect.top,trackType,trackShape,trackMode);
    }

    public native void initTrackerCameraApi1(byte[] yuvData, int orientation, int screenWidth, int screenHeight, int rectWidth, int rectHeight, int rectX, int rectY, int type, int shape, int mode);
    public native void updateFrameCameraApi1(byte[] yuvData, int orientation, int screenWidth, int screenHeight, int turnAngle, int panAngle, int distance);

    @Keep
    public void CallbackTrack(int cx, int cy, int w, int h){
        if (listener != null) {
            listener.onTracking(cx, cy, w, h);
            // The listener gets both overloads on every callback. The second one receives
            // frameHeight before frameWidth, taken from the most recent startTracking call.
            listener.onTracking(cx, cy,w, h, frameHeight,frameWidth);
        }
    }

    public ActionTracker(ITrackingListener listener){
        this.listener = listener;
    }
}
