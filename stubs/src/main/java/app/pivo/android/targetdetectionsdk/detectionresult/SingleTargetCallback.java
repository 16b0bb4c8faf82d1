/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): the
 * callback that DetectionManager calls with the target it found in a frame.
 */
package app.pivo.android.targetdetectionsdk.detectionresult;

import app.pivo.android.targetdetectionsdk.target.DetectionTarget;

public interface SingleTargetCallback {
    void onSingleTargetSelected(DetectionTarget detectionTarget);
}
