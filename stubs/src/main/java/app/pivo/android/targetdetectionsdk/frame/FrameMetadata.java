/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): the size
 * and orientation (degrees) of a frame.
 */
package app.pivo.android.targetdetectionsdk.frame;

import android.util.Size;

public class FrameMetadata {
    private final Size size;
    private final int orientation;

    public FrameMetadata(Size size, int orientation) {
        this.size = size;
        this.orientation = orientation;
    }

    public Size getSize() {
        return size;
    }

    public int getOrientation() {
        return orientation;
    }
}
