/*
 * Lists the tracking sensitivities, each with a fixed modeValue and a set of mutable tuning
 * fields. SpeedProfile rewrites those fields for the current zoom band and then reads the selected
 * constant back. Enum constants are process-wide singletons, so a write made for one zoom replaces
 * the values every reader sees. The apply methods shown never set tuning values for NONE.
 */
package app.pivo.android.prosdk;

public enum SensitivityMode {
    NONE(-1),
    NORMAL(0),
    SLOW(1),
    FAST(2),
    SLOWER(3);

    /**
     * angleLimit and angleStep are copied into SpeedProfile.currentAngle and currentSpeed, which
     * TurnController uses to weight position and motion.
     */
    public float angleLimit;
    public float angleStep;

    /**
     * scale and maxDelta are set only by applyAngleProfile and are used only when the device
     * version is above 0.
     */
    public float scale;
    public float maxDelta;

    /**
     * These are positions in SpeedProfile.speedTable. configure copies lowerIndex into its
     * speedIndex and upperIndex into its lowerIndex.
     */
    public int lowerIndex;
    public int upperIndex;

    public int modeValue;

    SensitivityMode(int modeValue) {
        this.modeValue = modeValue;
    }

    public static SensitivityMode[] all() {
        return new SensitivityMode[]{
                NONE,
                NORMAL,
                SLOW,
                FAST,
                SLOWER
        };
    }

    public float getAngleLimit() {
        return angleLimit;
    }

    public void setAngleLimit(float angleLimit) {
        this.angleLimit = angleLimit;
    }

    public float getAngleStep() {
        return angleStep;
    }

    public void setAngleStep(float angleStep) {
        this.angleStep = angleStep;
    }

    public int getLowerIndex() {
        return lowerIndex;
    }

    public void setLowerIndex(int lowerIndex) {
        this.lowerIndex = lowerIndex;
    }

    public int getUpperIndex() {
        return upperIndex;
    }

    public void setUpperIndex(int upperIndex) {
        this.upperIndex = upperIndex;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getMaxDelta() {
        return maxDelta;
    }

    public void setMaxDelta(float maxDelta) {
        this.maxDelta = maxDelta;
    }
}
