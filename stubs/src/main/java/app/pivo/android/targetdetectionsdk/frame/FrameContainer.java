/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): a camera
 * frame handed to DetectionManager.
 */
package app.pivo.android.targetdetectionsdk.frame;

public interface FrameContainer {
    /** The frame as NV21: the luminance plane, row by row, then the chroma. */
    byte[] getNV21();

    FrameMetadata getMetadata();
}
