/*
 * Maps an angle from TurnController to a turn speed using the SpeedProfile singleton. The instance
 * initializer captures SpeedProfile's level and angle arrays once, while thresholds and indexes
 * are read fresh on each call, so lookups follow the latest configure.
 */
package app.pivo.android.prosdk;

public class TurnSpeedTable {

    public TurnSpeedTable() {}
    public final float[] angles;
    public final SpeedProfile.SpeedLevel[] levels;

    public static TurnSpeedTable instance;

    public static TurnSpeedTable getInstance() {
        if (instance == null) {
            instance = new TurnSpeedTable();
        }
        return instance;
    }

    {
        levels = SpeedProfile.getInstance().getSpeedLevels();
        angles = SpeedProfile.getInstance().getSpeedTable();
    }

    /**
     * Angles at or above angleFactor get the mode's scale as the count; smaller angles get
     * 180/angle truncated, so 20 gives 9.
     */
    public int pulseCountForAngle(float angle) {
        return angle >= SpeedProfile.getInstance().angleFactor
                ? (int) SpeedProfile.getInstance().maxAngle
                : (int) (180f / angle);
    }

    /**
     * Clamps to the window's fast or slow end, otherwise finds the two descending table entries
     * around the angle and returns the nearer level. An angle exactly equal to an interior entry
     * matches no bracket and falls back to speedIndex.
     */
    public SpeedProfile.SpeedLevel levelForAngle(float angle) {
        int lowerIndex = SpeedProfile.getInstance().getLowerIndex();
        int upperIndex = SpeedProfile.getInstance().getSpeedIndex();

        if (angle >= SpeedProfile.getInstance().maxAngle) {
            // case for fastest turn
            return levels[upperIndex];
        }

        if (angle <= SpeedProfile.getInstance().threshold) {
            // case for slowest turn
            return levels[lowerIndex];
        }

        for(int j=upperIndex; j<lowerIndex; j++){
            float leftVal = angles[j];
            float rightVal = angles[j+1];
            if (angle < leftVal && angle > rightVal) {
                return Math.abs(leftVal - angle) < Math.abs(rightVal - angle) ? levels[j] : levels[j+1];
            }
        }
        // default case
        return levels[SpeedProfile.getInstance().getLevelIndex()];
    }

}
