/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): the
 * callback that DetectionManager calls when a frame holds no target.
 */
package app.pivo.android.targetdetectionsdk.detectionresult;

public interface FailureCallback {
    void onFailure();
}
