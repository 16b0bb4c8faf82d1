/*
 * Abstract controller driven by SpeedPlanner. SpeedPlanner resets it, applies a period in seconds
 * through one of two speed methods, and reads getVersion2 to choose its speed formula.
 */
package app.pivo.ble.session;

import app.pivo.android.prosdk.exceptions.UnsupportedSpeedException;
import app.pivo.android.prosdk.util.Version;

public abstract class SpeedController {

    public abstract void reset();
    public abstract void start();
    public abstract void stop();

    public abstract void applySpeed(int speed) throws UnsupportedSpeedException;
    public abstract void applySpeedStep(int speed) throws UnsupportedSpeedException;

    public abstract boolean isReady();
    public abstract boolean isConnected();

    public abstract Version getVersion2();
}
