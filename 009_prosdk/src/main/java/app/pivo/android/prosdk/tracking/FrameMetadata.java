package app.pivo.android.prosdk.tracking;

/**
 * A camera frame's size, rotation (a Surface rotation, 0 to 3) and camera facing, as the host
 * builds them for each frame. Nothing sets the orientation lock, so it stays off.
 */
public class FrameMetadata {
    /**
     * All fields stay zero or false until set; Builder requires none of them.
     */
    private int width;
    private int height;
    private int rotation;
    private boolean frontCamera;
    private boolean orientationLocked;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean isOrientationLocked() {
        return orientationLocked;
    }

    /**
     * build always returns the same instance, so setting a field on a Builder that has already
     * built also changes that frame.
     */
    public static class Builder {
        private final FrameMetadata metadata = new FrameMetadata();

        public Builder setWidth(int width) {
            metadata.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            metadata.height = height;
            return this;
        }

        /**
         * There is no range check, so values outside 0 to 3 pass through.
         */
        public Builder setRotation(int rotation) {
            metadata.rotation = rotation;
            return this;
        }

        /**
         * True for the front camera.
         */
        public Builder setCameraFacing(boolean frontCamera) {
            metadata.frontCamera = frontCamera;
            return this;
        }

        public FrameMetadata build() {
            return metadata;
        }
    }
}
