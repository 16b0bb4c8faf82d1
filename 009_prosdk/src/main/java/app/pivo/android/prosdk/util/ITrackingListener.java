package app.pivo.android.prosdk.util;

/**
 * Receives the tracked box of each frame: left, top, width and height, then the frame's size.
 */
public interface ITrackingListener {
    void onTracking(int x, int y, int width, int height, int frameWidth, int frameHeight);

    /**
     * Has no default, unlike the four-value onTracking, so every implementer must provide it.
     */
    void onClear();

    /**
     * The box alone, as the tracker reports it before the box with the frame size.
     */
    default void onTracking(int x, int y, int width, int height) {
    }
}
