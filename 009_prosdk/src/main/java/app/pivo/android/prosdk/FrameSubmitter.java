/*
 * Declares the calls a frame-tracking engine offers. Each start method begins one kind of tracking
 * (face, person, horse or action) from a first frame, given either as a media image or as NV21
 * bytes. The submit methods then feed later frames, and stop ends the session.
 */
package app.pivo.android.prosdk;

import android.graphics.Rect;
import android.media.Image;

import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.util.ITrackingListener;

public interface FrameSubmitter {
    void submitImage(final Image image, FrameMetadata metaData);
    void submitBytes(byte[] data, FrameMetadata metaData);
    void startFaceTracking(FrameMetadata metaData, Image image, ITrackingListener listener);
    void startPersonTracking(FrameMetadata metaData, Image image, ITrackingListener listener);
    void startHorseTracking(FrameMetadata metaData, Image image, ITrackingListener listener);
    /**
     * region is the area of the start frame to follow; only the action variants take one.
     */
    void startActionTracking(FrameMetadata metaData, Rect region, Image image, ITrackingListener listener);
    void startActionTrackingFromBytes(FrameMetadata metaData, Rect region, byte[] nv21, ITrackingListener listener);
    void startFaceTrackingFromBytes(FrameMetadata metaData, byte[] nv21, ITrackingListener listener);
    void startPersonTrackingFromBytes(FrameMetadata metaData, byte[] nv21, ITrackingListener listener);
    void startHorseTrackingFromBytes(FrameMetadata metaData, byte[] nv21, ITrackingListener listener);
    void stop();
}
