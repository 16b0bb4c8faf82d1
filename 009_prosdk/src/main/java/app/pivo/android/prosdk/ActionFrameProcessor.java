/*
 * Forwards camera frames to an ActionTracker in the mode fixed at construction, as NV21 bytes with
 * width, height, camera facing and rotation. onFrame stores the frame as pending and dispatches it
 * at once. dispatchPending moves the pending pair into data and metadata, clears the pending
 * slots, and drops frames with missing bytes, missing metadata or a negative size.
 */
package app.pivo.android.prosdk;

import android.graphics.ImageFormat;

import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.tracking.GraphicOverlay;

public class ActionFrameProcessor implements FrameProcessor {

    public ActionTracker tracker;
    public int mode;
    public byte[] pendingData;
    public FrameMetadata pendingMetadata;
    public byte[] data;
    public FrameMetadata metadata;

    public ActionFrameProcessor(ActionTracker tracker, int mode) {
        this.tracker = tracker;
        this.mode = mode;

    }

    @Override
    public void onFrame(byte[] byteBuffer, FrameMetadata metadata, GraphicOverlay graphicOverlay) {
        pendingData = byteBuffer;
        pendingMetadata = metadata;
        dispatchPending();
    }

    /**
     * Does nothing: the processor keeps no per-session state beyond the last frame.
     */
    @Override
    public void reset() {
    }

    public final synchronized void dispatchPending() {
        data = pendingData;
        metadata = pendingMetadata;
        pendingData = null;
        pendingMetadata = null;

        if (data == null || metadata == null || metadata.getWidth() < 0 || metadata.getHeight() < 0) {
            return;
        }

        // Only width, height, rotation and facing are copied; the tracker receives facing as 1 for
        // the front camera and 0 otherwise.
        FrameMetadata trackingMetadata = new FrameMetadata.Builder()
                .setWidth(metadata.getWidth())
                .setHeight(metadata.getHeight())
                .setRotation(metadata.getRotation())
                .setCameraFacing(metadata.isFrontCamera()).build();


        tracker.updateFrameCameraApi1(data, ImageFormat.NV21, trackingMetadata.getWidth(), trackingMetadata.getHeight(), metadata.isFrontCamera() ? 1 : 0, metadata.getRotation(), mode);

    }
}
