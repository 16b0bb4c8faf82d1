/*
 * Holds the process-wide turning parameters, derived from camera zoom, a SensitivityMode and the
 * device Version. configure first rewrites the shared SensitivityMode constants for the zoom band
 * (under 2, under 3, or 3 and above), then copies the chosen mode's values into its own fields.
 * Version 0 selects a window of speedTable entries by index, while versions above 0 derive pulse
 * factors from scale and maxDelta. TurnSpeedTable and TurnController read these fields through
 * getInstance, so configure must run before their lookups, and TurnController calls it on every
 * moveTowards.
 */
package app.pivo.android.prosdk;

import app.pivo.android.basicsdk.util.Version;
import app.pivo.android.podsdk.model.PivoDeviceCategory;
import app.pivo.android.podsdk.model.PodModel;

public class SpeedProfile {
    /**
     * Used by version 0 only: the speedTable value at the slow end of the window; angles at or
     * below it map to the slowest level in the window.
     */
    public float threshold;
    /**
     * Sorted in strictly descending order, and each position j pairs with speedLevels[j], so a
     * larger angle lands on a lower index. TurnSpeedTable's bracket scan depends on this ordering.
     */
    public final float[] speedTable =
            {
                    36.0f,
                    18.0f,
                    12.0f,
                    7.2f,
                    6.0f,
                    3.0f,
                    1.2f,
                    0.6f};
    public int speedIndex;
    public int lowerIndex;
    /**
     * Only the first eight SpeedLevel constants are included, so valid indexes are 0 to 7,
     * matching speedTable.
     */
    public final SpeedLevel[] speedLevels = {
            SpeedLevel.SPEED_1,
            SpeedLevel.SPEED_2,
            SpeedLevel.SPEED_3,
            SpeedLevel.SPEED_4,
            SpeedLevel.SPEED_5,
            SpeedLevel.SPEED_6,
            SpeedLevel.SPEED_7,
            SpeedLevel.SPEED_8
    };

    /**
     * Lazily created on the first getInstance call and shared by TurnController and
     * TurnSpeedTable.
     */
    public static SpeedProfile instance;

    public double zoom;
    /**
     * TurnController stops the device when the point's offset is within 5% of the axis length; for
     * an axis of 1080 that is 54 pixels.
     */
    public final float deadZoneRatio = 0.05f;
    public float currentAngle;
    public float currentSpeed;
    /**
     * For version 0 this is the fast end of the speedTable window; for later versions it is the
     * mode's scale, used as the pulse count at or above angleFactor.
     */
    public float maxAngle;
    public float angleStep;
    /**
     * Set only for versions above 0, as 180 divided by the scale; a scale of 5 gives 36.
     */
    public float angleFactor;

    public Version version = new Version(0, new PivoDeviceCategory.PivoPod(0, PodModel.RED));

    public SensitivityMode mode;

    public SpeedProfile() {
    }

    public static SpeedProfile getInstance() {
        if (instance == null) {
            instance = new SpeedProfile();
        }
        return instance;
    }

    /**
     * Always stores mode, zoom and version. If version is null, or is neither 0 nor reported above
     * version 0, the derived fields keep whatever values an earlier call left. mode must be
     * non-null when a version is given, because its getters are called.
     */
    public void configure(double zoom, SensitivityMode mode, Version version) {
        this.mode = mode;
        this.zoom = zoom;
        this.version = version;
        if (version == null) {
            // no version, no go
            return;
        }
        // Example at zoom 1 with NORMAL: lowerIndex 0 and upperIndex 5 become speedIndex 0 and
        // lowerIndex 5. That gives threshold speedTable[5] = 3.0, maxAngle 36, angleStep 33,
        // currentSpeed 0.4 and currentAngle 1.8.
        if (version.getVersion() == 0) {
            applySpeedProfile();
            currentSpeed = mode.getAngleStep();
            currentAngle = mode.getAngleLimit();
            speedIndex = mode.getLowerIndex();
            lowerIndex = mode.getUpperIndex();
            threshold = speedTable[lowerIndex];
            maxAngle = speedTable[speedIndex];
            angleStep = speedTable[speedIndex] - threshold;
            return;
        }
        // Example at zoom 1 with NORMAL: scale 5 and maxDelta 60 give maxAngle 5, angleFactor
        // 180/5 = 36, and angleStep 36 − 180/60 = 33. FAST at the same zoom gives 36 − 4.5 = 31.5.
        if (version.isAboveV0()) {
            applyAngleProfile();
            currentSpeed = mode.getAngleStep();
            currentAngle = mode.getAngleLimit();
            maxAngle = mode.getScale();
            angleFactor = 180F / maxAngle;
            angleStep = angleFactor - (180F / mode.getMaxDelta());
        }
    }

    public int getSpeedIndex() {
        return speedIndex;
    }

    public int getLowerIndex() {
        return lowerIndex;
    }

    /**
     * Returns the same speedIndex as getSpeedIndex; TurnSpeedTable uses it as its fallback level.
     */
    public int getLevelIndex() {
        return speedIndex;
    }

    public SpeedLevel[] getSpeedLevels() {
        return speedLevels;
    }

    public float[] getSpeedTable() {
        return speedTable;
    }

    public float getCurrentSpeed() {
        return currentSpeed;
    }

    public float getCurrentAngle() {
        return currentAngle;
    }

    /**
     * Each level carries a seconds value. For version-0 devices, TurnController sends that value
     * as the turn speed argument, and a lower level means a smaller number.
     */
    public enum SpeedLevel {

        SPEED_1(10),
        SPEED_2(20),
        SPEED_3(30),
        SPEED_4(50),
        SPEED_5(60),
        SPEED_6(120),
        SPEED_7(300),
        SPEED_8(600),
        SPEED_9(1200),
        SPEED_10(1800),
        SPEED_11(3600),
        SPEED_12(7200),
        SPEED_13(10800),
        SPEED_14(21600),
        SPEED_15(43200),
        SPEED_16(64800),
        SPEED_17(86400);

        public int seconds;

        SpeedLevel(int seconds) {
            this.seconds = seconds;
        }

        public static SpeedLevel[] all() {
            return new SpeedLevel[]{
                    SPEED_1,
                    SPEED_2,
                    SPEED_3,
                    SPEED_4,
                    SPEED_5,
                    SPEED_6,
                    SPEED_7,
                    SPEED_8,
                    SPEED_9,
                    SPEED_10,
                    SPEED_11,
                    SPEED_12,
                    SPEED_13,
                    SPEED_14,
                    SPEED_15,
                    SPEED_16,
                    SPEED_17
            };
        }

        public int getSeconds() {
            return seconds;
        }

    }

    /*
     applySpeedProfile
        determines which settings to apply to each sensitivity mode based on the zoom
     */
    public final void applySpeedProfile() {
          // The zoom bands are below 2, from 2 to below 3, and 3 or above. Higher zoom shifts the
          // index windows toward the smaller, slower table entries and lowers FAST's angle limit.
          // For example, FAST's window of 0 to 4 at zoom 1 becomes 1 to 6 at zoom 3 or more.
          if (zoom < 2) {
            SensitivityMode.FAST.setLowerIndex(0);
            SensitivityMode.FAST.setUpperIndex(4);
            SensitivityMode.FAST.setAngleLimit(2.8f);
            SensitivityMode.FAST.setAngleStep(.5F);

            SensitivityMode.NORMAL.setLowerIndex(0);
            SensitivityMode.NORMAL.setUpperIndex(5);
            SensitivityMode.NORMAL.setAngleLimit(1.8f);
            SensitivityMode.NORMAL.setAngleStep(.4F);

            SensitivityMode.SLOW.setLowerIndex(1);
            SensitivityMode.SLOW.setUpperIndex(6);
            SensitivityMode.SLOW.setAngleLimit(1.0f);
            SensitivityMode.SLOW.setAngleStep(.4F);

            SensitivityMode.SLOWER.setLowerIndex(2);
            SensitivityMode.SLOWER.setUpperIndex(7);
            SensitivityMode.SLOWER.setAngleLimit(0.9f);
            SensitivityMode.SLOWER.setAngleStep(.4F);
        } else if (zoom < 3) {
            SensitivityMode.FAST.setLowerIndex(1);
            SensitivityMode.FAST.setUpperIndex(5);
            SensitivityMode.FAST.setAngleLimit(2.6f);
            SensitivityMode.FAST.setAngleStep(.5F);

            SensitivityMode.NORMAL.setLowerIndex(1);
            SensitivityMode.NORMAL.setUpperIndex(6);
            SensitivityMode.NORMAL.setAngleLimit(1.8f);
            SensitivityMode.NORMAL.setAngleStep(.4F);

            SensitivityMode.SLOW.setLowerIndex(1);
            SensitivityMode.SLOW.setUpperIndex(7);
            SensitivityMode.SLOW.setAngleLimit(1.0f);
            SensitivityMode.SLOW.setAngleStep(.4F);

            SensitivityMode.SLOWER.setLowerIndex(2);
            SensitivityMode.SLOWER.setUpperIndex(7);
            SensitivityMode.SLOWER.setAngleLimit(0.9f);
            SensitivityMode.SLOWER.setAngleStep(.4F);
        } else {
            SensitivityMode.FAST.setLowerIndex(1);
            SensitivityMode.FAST.setUpperIndex(6);
            SensitivityMode.FAST.setAngleLimit(2.4f);
            SensitivityMode.FAST.setAngleStep(.6F);

            SensitivityMode.NORMAL.setLowerIndex(1);
            SensitivityMode.NORMAL.setUpperIndex(6);
            SensitivityMode.NORMAL.setAngleLimit(1.8f);
            SensitivityMode.NORMAL.setAngleStep(.5F);

            SensitivityMode.SLOW.setLowerIndex(2);
            SensitivityMode.SLOW.setUpperIndex(7);
            SensitivityMode.SLOW.setAngleLimit(1.0f);
            SensitivityMode.SLOW.setAngleStep(.5F);

            SensitivityMode.SLOWER.setLowerIndex(2);
            SensitivityMode.SLOWER.setUpperIndex(7);
            SensitivityMode.SLOWER.setAngleLimit(0.9f);
            SensitivityMode.SLOWER.setAngleStep(.5F);
        }
    }

    /**
     * Used for devices above version 0. It sets scale and maxDelta, which generally grow with zoom
     * (NORMAL goes 5/60, then 8/90, then 11/240), and leaves the index fields as they were.
     */
    public final void applyAngleProfile() {
        if (zoom < 2) {
            SensitivityMode.FAST.setAngleLimit(2.8f);
            SensitivityMode.FAST.setAngleStep(0.4f);
            SensitivityMode.FAST.setScale(5f);
            SensitivityMode.FAST.setMaxDelta(40f);

            SensitivityMode.NORMAL.setAngleLimit(1.8f);
            SensitivityMode.NORMAL.setAngleStep(0.4f);
            SensitivityMode.NORMAL.setScale(5f);
            SensitivityMode.NORMAL.setMaxDelta(60f);

            SensitivityMode.SLOW.setAngleLimit(1.0f);
            SensitivityMode.SLOW.setAngleStep(0.4f);
            SensitivityMode.SLOW.setScale(10f);
            SensitivityMode.SLOW.setMaxDelta(140f);

            SensitivityMode.SLOWER.setAngleLimit(0.9f);
            SensitivityMode.SLOWER.setAngleStep(0.4f);
            SensitivityMode.SLOWER.setScale(12f);
            SensitivityMode.SLOWER.setMaxDelta(255f);
        } else if (zoom < 3) {
            SensitivityMode.FAST.setAngleLimit(2.6f);
            SensitivityMode.FAST.setAngleStep(.4F);
            SensitivityMode.FAST.setScale(8f);
            SensitivityMode.FAST.setMaxDelta(80f);

            SensitivityMode.NORMAL.setAngleLimit(1.8f);
            SensitivityMode.NORMAL.setAngleStep(.4F);
            SensitivityMode.NORMAL.setScale(8f);
            SensitivityMode.NORMAL.setMaxDelta(90f);

            SensitivityMode.SLOW.setAngleLimit(1.0f);
            SensitivityMode.SLOW.setAngleStep(.4F);
            SensitivityMode.SLOW.setScale(12f);
            SensitivityMode.SLOW.setMaxDelta(170f);

            SensitivityMode.SLOWER.setAngleLimit(0.9f);
            SensitivityMode.SLOWER.setAngleStep(.4F);
            SensitivityMode.SLOWER.setScale(14f);
            SensitivityMode.SLOWER.setMaxDelta(255f);
        } else {
            SensitivityMode.FAST.setAngleLimit(2.4f);
            SensitivityMode.FAST.setAngleStep(.5F);
            SensitivityMode.FAST.setScale(10f);
            SensitivityMode.FAST.setMaxDelta(120f);

            SensitivityMode.NORMAL.setAngleLimit(1.8f);
            SensitivityMode.NORMAL.setAngleStep(.5F);
            SensitivityMode.NORMAL.setScale(11f);
            SensitivityMode.NORMAL.setMaxDelta(240f);

            SensitivityMode.SLOW.setAngleLimit(1.0f);
            SensitivityMode.SLOW.setAngleStep(.5F);
            SensitivityMode.SLOW.setScale(14f);
            SensitivityMode.SLOW.setMaxDelta(255f);

            SensitivityMode.SLOWER.setAngleLimit(0.9f);
            SensitivityMode.SLOWER.setAngleStep(.5F);
            SensitivityMode.SLOWER.setScale(15f);
            SensitivityMode.SLOWER.setMaxDelta(255f);
        }
    }

}
