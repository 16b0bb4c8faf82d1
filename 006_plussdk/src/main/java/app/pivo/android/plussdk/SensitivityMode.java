/*
 * Each constant stores gains, speed-table bounds and half-speed limits that PivoRotatorConfig
 * writes for each zoom band and then reads back. Because each enum constant is a single shared
 * instance, any write is seen by every holder of that constant.
 */
package app.pivo.android.plussdk;

enum SensitivityMode
{
    NONE(-1), NORMAL(0), SLOW(1), FAST(2), FRENZY(3);
    private int mode;
    private float KP;
    private float KD;
    /**
     * The two index fields are used only on the version-0 path, and the two half-speed fields only
     * on the path for versions above 0.
     */
    private int lowerIndex;
    private int upperIndex;
    private float v1MaxHalfSpeed;
    private float v1MinHalfSpeed;

    SensitivityMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    public float getKPValue()
    {
        return KP;
    }

    public void setKPValue(float value)
    {
        KP = value;
    }

    public float getKDValue()
    {
        return KD;
    }

    public void setKDValue(float value)
    {
        KD = value;
    }

    public int getLowerIndex()
    {
        return lowerIndex;
    }

    public void setLowerIndex(int lowerIndex)
    {
        this.lowerIndex = lowerIndex;
    }

    public int getUpperIndex()
    {
        return upperIndex;
    }

    public void setUpperIndex(int upperIndex)
    {
        this.upperIndex = upperIndex;
    }

    public float getV1MaxHalfSpeed()
    {
        return v1MaxHalfSpeed;
    }

    public void setV1MaxHalfSpeed(float value)
    {
        v1MaxHalfSpeed = value;
    }

    public float getV1MinHalfSpeed()
    {
        return v1MinHalfSpeed;
    }

    public void setV1MinHalfSpeed(float value)
    {
        v1MinHalfSpeed = value;
    }
}
