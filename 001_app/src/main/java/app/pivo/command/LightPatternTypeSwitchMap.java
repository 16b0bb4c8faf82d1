/*
 * Builds the same LightPatternType numbering as the other pattern arrays in this package: the
 * ordinals of PatternA through PatternI become case numbers 1 through 9. The array is set once in
 * the static initializer and then exposed through the final field.
 */
package app.pivo.command;

import app.pivo.android.podsdk.model.LightPatternType;

/**
 * Maps enum ordinals to switch case numbers.
 */
public abstract class LightPatternTypeSwitchMap {
    /**
     * A constant outside the nine listed reads 0, which matches none of the case numbers 1 to 9.
     */
    public static final int[] $SwitchMap$app$pivo$android$podsdk$model$LightPatternType;

    static {
        int[] map = new int[LightPatternType.values().length];
        // Each assignment is guarded on its own, so a NoSuchFieldError for one missing pattern
        // leaves only that slot at 0.
        try {
            map[LightPatternType.PatternA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternF.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternG.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternH.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[LightPatternType.PatternI.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$podsdk$model$LightPatternType = map;
    }
}
