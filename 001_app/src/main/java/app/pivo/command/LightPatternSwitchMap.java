/*
 * Maps ordinals of the light SDK's LightPattern enum to case numbers: Type_1 gives 1, Type_2 gives
 * 2 and Type_3 gives 3. Any other or missing constant stays at 0.
 */
package app.pivo.command;

import app.pivo.android.lightsdk.model.LightPattern;

/**
 * Maps enum ordinals to switch case numbers.
 */
public abstract class LightPatternSwitchMap {
    public static final int[] $SwitchMap$app$pivo$android$lightsdk$model$LightPattern;

    static {
        int[] map = new int[LightPattern.values().length];
        try {
            map[LightPattern.Type_1.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPattern.Type_2.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPattern.Type_3.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$lightsdk$model$LightPattern = map;
    }
}
