package app.pivo.android.plussdk;

/**
 * The mode numbers here match those of SensitivityMode, so a mode can be converted by its number.
 */
public enum PivoSensitivity
{
    /**
     * No sensitivity mode
     */
    NONE(-1),
    /**
     * Normal speeds range
     */
    NORMAL(0),
    /**
     * Slow speeds range
     */
    SLOW(1),
    /**
     * Fast speeds range
     */
    FAST(2),
    /**
     * Fastest speeds range
     */
    FRENZY(3);

    private int mode;

    PivoSensitivity(int mode)
    {
        this.mode = mode;
    }

    int getMode()
    {
        return mode;
    }
}
