package app.pivo.command;

import app.pivo.android.podsdk.model.Speed;
import app.pivo.android.podsdk.model.SpeedUnit;

/** Speed of 10 with the other constructor arguments left at their defaults. */
public abstract class SpeedDefaults {

    /**
     * This is a mutable public static field, so reassigning it changes the speed seen by every
     * user that reads it afterwards.
     */
    public static Speed defaultSpeed = new Speed(10, SpeedUnit.SEC_PER_ROUND);
}
