/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): a target
 * found in a frame, with its box in fractions of the frame.
 */
package app.pivo.android.targetdetectionsdk.target;

import android.graphics.RectF;
import android.util.Size;

public class DetectionTarget {
    private final int targetId;
    private final Box targetBox;

    public DetectionTarget(int targetId, Box targetBox) {
        this.targetId = targetId;
        this.targetBox = targetBox;
    }

    public int getTargetId() {
        return targetId;
    }

    public Box getTargetBox() {
        return targetBox;
    }

    @Override
    public String toString() {
        return "DetectionTarget(" + targetId + ", " + targetBox.box + ")";
    }

    /** A box in fractions (0..1) of the frame's width and height. */
    public static class Box {
        final RectF box;

        public Box(RectF box) {
            this.box = box;
        }

        /**
         * The stand-in finds its boxes in the frame's own orientation, the one the plus SDK's
         * tracker maps to the screen itself (rotation and front-camera mirroring), so they stay.
         */
        public Box mapToScreen(int rotation, boolean frontCamera, boolean orientationLocked) {
            return this;
        }

        public RectF scaleUpTo(Size size) {
            return new RectF(box.left * size.getWidth(), box.top * size.getHeight(),
                    box.right * size.getWidth(), box.bottom * size.getHeight());
        }
    }
}
