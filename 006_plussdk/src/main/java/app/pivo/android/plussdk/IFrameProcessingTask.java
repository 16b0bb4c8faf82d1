/*
 * Defines the frame-processing contract that PivoPlusSdk drives. PivoPlusSdk calls one start
 * method per target kind and passes its own listener. It then feeds each later camera frame
 * through update only while isTrackingOn reports true.
 */
package app.pivo.android.plussdk;

import android.graphics.Rect;
import android.media.Image;

import app.pivo.android.plussdk.tracking.FrameMetadata;
import app.pivo.android.plussdk.util.ITrackingListener;

/**
 * Frame buffer processor interface
 */
interface IFrameProcessingTask {
    void update(Image buffer, FrameMetadata metadata);
    void update(byte[] buffer, FrameMetadata metadata);
    void startPersonTracking(FrameMetadata metadata, Image buffer, ITrackingListener trackingListener);
    void startHorseTracking(FrameMetadata metadata, Image buffer, ITrackingListener trackingListener);
    void startFaceTracking(FrameMetadata metadata, Image buffer, ITrackingListener trackingListener);
    void startDogTracking(FrameMetadata metadata, Image buffer, ITrackingListener trackingListener);
    /**
     * Only the action variants take an explicit starting bound.
     */
    void startActionTracking(FrameMetadata metadata, Rect targetBound, Image buffer, ITrackingListener trackingListener);
    void startPersonTracking(FrameMetadata metadata, byte[] buffer, ITrackingListener trackingListener);
    void startHorseTracking(FrameMetadata metadata, byte[] buffer, ITrackingListener trackingListener);
    void startFaceTracking(FrameMetadata metadata, byte[] buffer, ITrackingListener trackingListener);
    void startDogTracking(FrameMetadata metadata, byte[] buffer, ITrackingListener trackingListener);
    void startActionTracking(FrameMetadata metadata, Rect targetBound, byte[] buffer, ITrackingListener trackingListener);
    void stopTracking();
    Boolean isTrackingOn();
    void setTargetToTrack(Rect target);
    /**
     * PivoPlusSdk checks this for null before calling draw on it, right after setTargetToTrack.
     */
    MultiBoxTracker getTracker();
}
