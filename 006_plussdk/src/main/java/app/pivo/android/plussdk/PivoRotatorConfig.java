/*
 * Holds one shared set of tuning values for rotating the device. initConfig picks values for the
 * current zoom band, writes them into the shared SensitivityMode constants, and then copies the
 * chosen mode's values into its own fields. Version 0 turns two indices into speeds from an
 * eight-entry table, while versions above 0 turn half-speed limits into degree values. Call
 * initConfig before reading the gains or the speed bounds, because until then those fields hold
 * Java's default zeros.
 */
package app.pivo.android.plussdk;

import app.pivo.android.basicsdk.util.Version;
import app.pivo.android.podsdk.model.PivoDeviceCategory;
import app.pivo.android.podsdk.model.PodModel;

class PivoRotatorConfig
{
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static PivoRotatorConfig instance;

    /**
     * The gains are copied from the selected mode by initConfig, and setKP or setKD can override
     * them until the next initConfig call.
     */
    private float KP;
    private float KD;
    float minSpeed;
    float maxSpeed;
    /**
     * Only the version-above-0 path sets this, as 180 divided by maxSpeed, so a max half speed of
     * 5 gives 36.
     */
    float maxDegree;
    final float MARGIN = 0.05f;
    /**
     * Both indices point into angularSpeeds, which is in descending order, so lowerIdx picks the
     * faster end of the range and upperIdx the slower end.
     */
    private int lowerIdx;
    private int upperIdx;
    /**
     * On version 0 this is maxSpeed minus minSpeed, and above version 0 it is maxDegree minus 180
     * divided by the mode's minimum half speed.
     */
    float scaleFactor;
    private SensitivityMode sensitivityMode;
    private double mZoom;
    /**
     * initConfig replaces this with the version passed in by the caller.
     */
    Version version = new Version(0, new PivoDeviceCategory.PivoPod(0, PodModel.RED));
    /**
     * The values run from fastest at index 0 (36) down to slowest at index 7 (0.6), and the
     * version-0 bound indices are read against this table.
     */
    private final float[] angularSpeeds = {36.0f, 18.0f, 12.0f, 7.2f, 6.0f, 3.0f, 1.2f, 0.6f};
    /**
     * This array has the same length as angularSpeeds, so any index in the range 0 to 7 is valid
     * for both arrays.
     */
    private final Speed[] mSpeeds = new Speed[]{Speed.SPEED_1, Speed.SPEED_2, Speed.SPEED_3, Speed.SPEED_4, Speed.SPEED_5, Speed.SPEED_6, Speed.SPEED_7, Speed.SPEED_8};

    /**
     * Stores the inputs and then fills in the gains and speed bounds for the given version; if the
     * version is neither 0 nor above 0, only the mode, zoom and version change and the earlier
     * gains and bounds stay as they were.
     */
    void initConfig(double zoom, SensitivityMode sensitivity, Version version)
    {
        this.sensitivityMode = sensitivity;
        // This assignment must come before the setSpeedBoundaries calls, because they choose their
        // zoom band from mZoom.
        this.mZoom = zoom;
        this.version = version;

        if (version.getVersion() == 0)
        {
            // This call must run before the mode's values are read, because it is what writes them
            // for the current zoom.
            setSpeedBoundariesV0();
            this.KD = sensitivityMode.getKDValue();
            this.KP = sensitivityMode.getKPValue();
            lowerIdx = sensitivityMode.getLowerIndex();
            upperIdx = sensitivityMode.getUpperIndex();

            // For example, with zoom 1.5 and NORMAL the indices are 0 and 5, so maxSpeed is 36,
            // minSpeed is 3 and scaleFactor is 33. setSpeedBoundariesV0 assigns nothing to NONE or
            // FRENZY, so those modes keep whatever values their fields already hold.
            minSpeed = angularSpeeds[upperIdx];
            maxSpeed = angularSpeeds[lowerIdx];
            scaleFactor = this.maxSpeed - this.minSpeed;
        }
        else if (version.isAboveV0())
        {
            setSpeedBoundariesV1();
            KD = sensitivityMode.getKDValue();
            KP = sensitivityMode.getKPValue();

            // For example, with zoom 2.5 and FAST the max half speed is 8 and the min is 80, so
            // maxDegree is 22.5 and scaleFactor is 22.5 minus 2.25, which is 20.25.
            maxSpeed = sensitivityMode.getV1MaxHalfSpeed();
            maxDegree = 180f / maxSpeed;
            scaleFactor = maxDegree - (180f / sensitivityMode.getV1MinHalfSpeed());
        }
    }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static PivoRotatorConfig getInstance()
    {
        if (instance == null)
        {
            instance = new PivoRotatorConfig();
            return instance;
        }
        return instance;
    }

    SensitivityMode getSensitivityMode()
    {
        return sensitivityMode;
    }

    int getLowerIdx()
    {
        return lowerIdx;
    }

    int getUpperIdx()
    {
        return upperIdx;
    }

    /**
     * The max speed is at lowerIdx because angularSpeeds is in descending order.
     */
    int getMaxSpeedIndex()
    {
        return lowerIdx;
    }

    int getMinSpeedIndex()
    {
        return upperIdx;
    }

    /**
     * Returns the field array itself, not a copy, so writing into it changes the table for every
     * user of this config.
     */
    Speed[] getSpeeds()
    {
        return mSpeeds;
    }

    /**
     * Returns the table that initConfig reads, not a copy, so changes made by a caller also change
     * later calls to initConfig.
     */
    float[] getAngularSpeeds()
    {
        return angularSpeeds;
    }

    float getKD()
    {
        return KD;
    }

    float getKP()
    {
        return KP;
    }

    public double getZoom()
    {
        return mZoom;
    }

    public Version getVersion()
    {
        return version;
    }

    /**
     * This override lasts only until the next initConfig call, which reloads KD from the selected
     * mode.
     */
    void setKD(float KD)
    {
        this.KD = KD;
    }

    void setKP(float KP)
    {
        this.KP = KP;
    }

    /**
     * Uses three zoom bands: below 2, from 2 up to but not including 3, and 3 or above. As zoom
     * rises, FAST's upper index moves from 4 to 5 to 6, which lowers its minimum speed from 6 to 3
     * to 1.2.
     */
    private void setSpeedBoundariesV0()
    {
        if (mZoom < 2.0)
        {
            SensitivityMode.FAST.setLowerIndex(0);
            SensitivityMode.FAST.setUpperIndex(4);
            SensitivityMode.FAST.setKPValue(2.8f);
            SensitivityMode.FAST.setKDValue(0.5f);

            SensitivityMode.NORMAL.setLowerIndex(0);
            SensitivityMode.NORMAL.setUpperIndex(5);
            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.4f);

            SensitivityMode.SLOW.setLowerIndex(1);
            SensitivityMode.SLOW.setUpperIndex(6);
            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.4f);
        }
        else if (mZoom < 3.0)
        {
            SensitivityMode.FAST.setLowerIndex(1);
            SensitivityMode.FAST.setUpperIndex(5);
            SensitivityMode.FAST.setKPValue(2.6f);
            SensitivityMode.FAST.setKDValue(0.5f);

            SensitivityMode.NORMAL.setLowerIndex(1);
            SensitivityMode.NORMAL.setUpperIndex(6);
            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.4f);

            SensitivityMode.SLOW.setLowerIndex(1);
            SensitivityMode.SLOW.setUpperIndex(7);
            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.4f);
        }
        else
        {
            SensitivityMode.FAST.setLowerIndex(1);
            SensitivityMode.FAST.setUpperIndex(6);
            SensitivityMode.FAST.setKPValue(2.4f);
            SensitivityMode.FAST.setKDValue(0.6f);

            SensitivityMode.NORMAL.setLowerIndex(1);
            SensitivityMode.NORMAL.setUpperIndex(6);
            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.5f);

            SensitivityMode.SLOW.setLowerIndex(2);
            SensitivityMode.SLOW.setUpperIndex(7);
            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.5f);
        }
    }

    /**
     * Uses the same zoom bands as version 0 but sets half speeds instead of indices. A larger half
     * speed gives a smaller 180-divided value, so in the first band SLOW's 10 and 140 give 18 and
     * about 1.29.
     */
    private void setSpeedBoundariesV1()
    {
        if (mZoom < 2.0)
        {
            SensitivityMode.FAST.setKPValue(2.8f);
            SensitivityMode.FAST.setKDValue(0.4f);
            SensitivityMode.FAST.setV1MaxHalfSpeed(5f);
            SensitivityMode.FAST.setV1MinHalfSpeed(40f);

            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.4f);
            SensitivityMode.NORMAL.setV1MaxHalfSpeed(5f);
            SensitivityMode.NORMAL.setV1MinHalfSpeed(60f);

            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.4f);
            SensitivityMode.SLOW.setV1MaxHalfSpeed(10f);
            SensitivityMode.SLOW.setV1MinHalfSpeed(140f);
        }
        else if (mZoom < 3.0)
        {
            SensitivityMode.FAST.setKPValue(2.6f);
            SensitivityMode.FAST.setKDValue(0.4f);
            SensitivityMode.FAST.setV1MaxHalfSpeed(8f);
            SensitivityMode.FAST.setV1MinHalfSpeed(80f);

            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.4f);
            SensitivityMode.NORMAL.setV1MaxHalfSpeed(8f);
            SensitivityMode.NORMAL.setV1MinHalfSpeed(90f);

            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.4f);
            SensitivityMode.SLOW.setV1MaxHalfSpeed(12f);
            SensitivityMode.SLOW.setV1MinHalfSpeed(170f);
        }
        else
        {
            SensitivityMode.FAST.setKPValue(2.4f);
            SensitivityMode.FAST.setKDValue(0.5f);
            SensitivityMode.FAST.setV1MaxHalfSpeed(10f);
            SensitivityMode.FAST.setV1MinHalfSpeed(120f);

            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.5f);
            SensitivityMode.NORMAL.setV1MaxHalfSpeed(11f);
            SensitivityMode.NORMAL.setV1MinHalfSpeed(240f);

            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.5f);
            SensitivityMode.SLOW.setV1MaxHalfSpeed(14f);
            SensitivityMode.SLOW.setV1MinHalfSpeed(200f);
        }
    }

    private void setSpeedBoundariesV2()
    {
        if (mZoom < 2.0)
        {
            SensitivityMode.FAST.setKPValue(2.0f);
            SensitivityMode.FAST.setKDValue(0.6f);
            SensitivityMode.FAST.setV1MaxHalfSpeed(3f);
            SensitivityMode.FAST.setV1MinHalfSpeed(30f);

            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.4f);
            SensitivityMode.NORMAL.setV1MaxHalfSpeed(5f);
            SensitivityMode.NORMAL.setV1MinHalfSpeed(60f);

            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.4f);
            SensitivityMode.SLOW.setV1MaxHalfSpeed(10f);
            SensitivityMode.SLOW.setV1MinHalfSpeed(140f);
        }
        else if (mZoom < 3.0)
        {
            SensitivityMode.FAST.setKPValue(1.9f);
            SensitivityMode.FAST.setKDValue(0.7f);
            SensitivityMode.FAST.setV1MaxHalfSpeed(5f);
            SensitivityMode.FAST.setV1MinHalfSpeed(50f);

            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.4f);
            SensitivityMode.NORMAL.setV1MaxHalfSpeed(8f);
            SensitivityMode.NORMAL.setV1MinHalfSpeed(90f);

            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.4f);
            SensitivityMode.SLOW.setV1MaxHalfSpeed(12f);
            SensitivityMode.SLOW.setV1MinHalfSpeed(170f);
        }
        else
        {
            SensitivityMode.FAST.setKPValue(1.6f);
            SensitivityMode.FAST.setKDValue(0.8f);
            SensitivityMode.FAST.setV1MaxHalfSpeed(6f);
            SensitivityMode.FAST.setV1MinHalfSpeed(70f);

            SensitivityMode.NORMAL.setKPValue(1.8f);
            SensitivityMode.NORMAL.setKDValue(0.5f);
            SensitivityMode.NORMAL.setV1MaxHalfSpeed(11f);
            SensitivityMode.NORMAL.setV1MinHalfSpeed(240f);

            SensitivityMode.SLOW.setKPValue(1.0f);
            SensitivityMode.SLOW.setKDValue(0.5f);
            SensitivityMode.SLOW.setV1MaxHalfSpeed(14f);
            SensitivityMode.SLOW.setV1MinHalfSpeed(200f);
        }
    }

    /**
     * Each constant carries an int value, and the values increase from SPEED_1 (10) to SPEED_17
     * (86400).
     */
    enum Speed
    {
        SPEED_1(10), SPEED_2(20), SPEED_3(30), SPEED_4(50), SPEED_5(60), SPEED_6(120), SPEED_7(300), SPEED_8(600), SPEED_9(1200),
        SPEED_10(1800), SPEED_11(3600), SPEED_12(7200), SPEED_13(10800), SPEED_14(21600), SPEED_15(43200), SPEED_16(64800), SPEED_17(86400);

        int value;

        Speed(int val)
        {
            value = val;
        }

        int getValue()
        {
            return value;
        }

        /**
         * Maps 1 through 17 to the constant with the same number, and any other value, including 0
         * or a negative number, falls back to SPEED_1.
         */
        static Speed speed(int value)
        {
            switch (value)
            {
                case 1:
                    return SPEED_1;
                case 2:
                    return SPEED_2;
                case 3:
                    return SPEED_3;
                case 4:
                    return SPEED_4;
                case 5:
                    return SPEED_5;
                case 6:
                    return SPEED_6;
                case 7:
                    return SPEED_7;
                case 8:
                    return SPEED_8;
                case 9:
                    return SPEED_9;
                case 10:
                    return SPEED_10;
                case 11:
                    return SPEED_11;
                case 12:
                    return SPEED_12;
                case 13:
                    return SPEED_13;
                case 14:
                    return SPEED_14;
                case 15:
                    return SPEED_15;
                case 16:
                    return SPEED_16;
                case 17:
                    return SPEED_17;
            }
            return SPEED_1;
        }

        /**
         * Maps byte codes 0x11 through 0x21 in order, so subtracting 0x10 from the code gives the
         * speed number (0x1A gives SPEED_10). Any other byte falls back to SPEED_1.
         */
        static Speed speed(byte data)
        {
            switch (data)
            {
                case 0x11:
                    return SPEED_1;
                case 0x12:
                    return SPEED_2;
                case 0x13:
                    return SPEED_3;
                case 0x14:
                    return SPEED_4;
                case 0x15:
                    return SPEED_5;
                case 0x16:
                    return SPEED_6;
                case 0x17:
                    return SPEED_7;
                case 0x18:
                    return SPEED_8;
                case 0x19:
                    return SPEED_9;
                case 0x1A:
                    return SPEED_10;
                case 0x1B:
                    return SPEED_11;
                case 0x1C:
                    return SPEED_12;
                case 0x1D:
                    return SPEED_13;
                case 0x1E:
                    return SPEED_14;
                case 0x1F:
                    return SPEED_15;
                case 0x20:
                    return SPEED_16;
                case 0x21:
                    return SPEED_17;
            }
            return SPEED_1;
        }
    }
}
