package app.pivo.android.plussdk;

import app.pivo.android.plussdk.tracking.FrameMetadata;
import app.pivo.android.plussdk.tracking.GraphicOverlay;
import app.pivo.android.prosdk.ActionFrameProcessor;
import app.pivo.android.prosdk.ActionTracker;

/**
 * The pro SDK's ActionFrameProcessor under the plus SDK's processor interface: NV21 frames go to
 * the ActionTracker.
 */
class ActionTrackingProcessor extends ActionFrameProcessor implements VisionImageProcessor {
    ActionTrackingProcessor(ActionTracker tracker, int mode) {
        super(tracker, mode);
    }

    @Override
    public void process(byte[] data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // Every frame goes straight to the pro processor.
        onFrame(data, frameMetadata, graphicOverlay);
    }

    @Override
    public void stop() {
        // stop ends the session through reset; no more frames are taken after it.
        reset();
    }
}
