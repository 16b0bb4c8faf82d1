package app.pivo.android.prosdk;

import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.tracking.GraphicOverlay;

/**
 * Takes the frames of a tracking session one by one.
 */
public interface FrameProcessor {
    /**
     * graphicOverlay may be null, since the engine hands none.
     */
    void onFrame(byte[] frame, FrameMetadata metadata, GraphicOverlay graphicOverlay);

    /**
     * Ends the session; the processor takes no more frames.
     */
    void reset();
}
