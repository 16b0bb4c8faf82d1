/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): only the
 * callback type of its older detector, which the plus SDK names.
 */
package app.pivo.android.targetdetectionsdk.processors.tflite.detector;

import app.pivo.android.targetdetectionsdk.target.DetectionTarget;

public class TFDetectorOld {
    public interface Callback {
        void onTFDetection(DetectionTarget detectionTarget);

        void onTFDetectionFailed();
    }
}
