/*
 * Takes a camera frame with its metadata and, while holding the object's lock, passes it to the
 * tracker as an NV21 frame with its rotation, facing and camera id. Within one call the pending
 * fields are copied into frameData and metadata and then cleared, so frameData and metadata hold
 * the most recent submission.
 */
package app.pivo.ble.session;

import android.graphics.ImageFormat;

import androidx.annotation.GuardedBy;

import app.pivo.android.prosdk.ActionTracker;
import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.ble.session.result.FrameResult;

/**
 * Hands the most recently submitted camera frame and its metadata to the
 * {@link ActionTracker}.
 */
public class FrameDispatcher implements FrameSink {
    public ActionTracker tracker;

    @GuardedBy("this")
    public FrameMetadata metadata;
    @GuardedBy("this")
    public byte[] frameData;
    @GuardedBy("this")
    public byte[] pendingFrame;
    @GuardedBy("this")
    public FrameMetadata pendingMetadata;
    public int cameraId;

    public FrameDispatcher(ActionTracker tracker, int cameraId) {
        this.tracker = tracker;
        this.cameraId = cameraId;
    }

    @Override
    public void submitFrame(byte[] frame, FrameMetadata frameMetadata, FrameResult result) {
        synchronized (this) {
            this.pendingFrame = frame;
            this.pendingMetadata = frameMetadata;
            frameData = pendingFrame;
            metadata = pendingMetadata;
            pendingFrame = null;
            pendingMetadata = null;
            // A null frame or metadata ends the call, but frameData and metadata have already been
            // overwritten by then.
            if (frameData == null || metadata == null) {
                return;
            }
            // Negative sizes are dropped; a zero size passes.
            if (metadata.width < 0 || metadata.height < 0) {
                return;
            }
            // A new metadata object built from four fields; its width and height are also stored
            // on the tracker.
            FrameMetadata frame1 = new FrameMetadata.Builder()
                    .setWidth(metadata.width)
                    .setHeight(metadata.height)
                    .setRotation(metadata.rotation)
                    .setCameraFacing(metadata.cameraFacing)
                    .build();
            // Without a tracker engine nothing is forwarded; the frame remains only in frameData.
            if (tracker.trackerEngine != null) {
                tracker.frameHeight = frame1.height;
                tracker.frameWidth = frame1.width;
                // A camera facing of true is sent as 1 and false as 0.
                tracker.updateFrameCameraApi1(frameData, ImageFormat.NV21, frame1.width, frame1.height, metadata.cameraFacing ? 1 : 0, metadata.rotation, cameraId);
            }
        }
    }
}
