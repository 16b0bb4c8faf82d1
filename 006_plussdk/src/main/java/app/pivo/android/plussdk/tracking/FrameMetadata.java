package app.pivo.android.plussdk.tracking;

/**
 * A camera frame's size, rotation (0 to 3), camera facing and orientation lock, as the pro SDK's
 * FrameMetadata carries them: the host builds that one with its Builder and hands it in here.
 */
public class FrameMetadata extends app.pivo.android.prosdk.tracking.FrameMetadata {
    /**
     * Every getter reads this wrapped frame; the fields inherited from the superclass are never
     * set.
     */
    private final app.pivo.android.prosdk.tracking.FrameMetadata frame;

    public FrameMetadata(app.pivo.android.prosdk.tracking.FrameMetadata frame) {
        this.frame = frame;
    }

    @Override
    public int getWidth() {
        return frame.getWidth();
    }

    @Override
    public int getHeight() {
        return frame.getHeight();
    }

    @Override
    public int getRotation() {
        return frame.getRotation();
    }

    @Override
    public boolean isFrontCamera() {
        return frame.isFrontCamera();
    }

    @Override
    public boolean isOrientationLocked() {
        // Off, since nothing sets the lock in the pro frame.
        return frame.isOrientationLocked();
    }
}
