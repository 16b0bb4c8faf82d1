/*
 * Maps PivoType ordinals to case numbers 1 to 5 in the order POD, POD_X, POD_MAX, POD_REMOTE,
 * POD_CAM, filling the array once in the static initializer.
 */
package app.pivo.command;

import app.pivo.android.sdk.model.PivoType;

/**
 * Maps enum ordinals to switch case numbers.
 */
public abstract class PivoTypeSwitchMap {
    public static final int[] $SwitchMap$app$pivo$android$sdk$model$PivoType;

    static {
        // Sized from the loaded enum. Constants that are not listed, or that are missing at run
        // time and skipped by the catch, read 0.
        int[] map = new int[PivoType.values().length];
        try {
            map[PivoType.POD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[PivoType.POD_X.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[PivoType.POD_MAX.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[PivoType.POD_REMOTE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[PivoType.POD_CAM.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$sdk$model$PivoType = map;
    }
}
