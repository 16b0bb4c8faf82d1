/*
 * Builds two ordinal-to-case-number arrays, one for MixedDirection and one for LightPatternType.
 * Each is filled in the static initializer before it is assigned to its final field. Constants
 * that are not listed, or that are missing at run time, keep case number 0.
 */
package app.pivo.command;

import app.pivo.android.podsdk.model.LightPatternType;
import app.pivo.android.podsdk.model.MixedDirection;

/**
 * Maps enum ordinals to switch case numbers.
 */
public abstract class DirectionSwitchMap {
    /**
     * Only three directions are mapped: RIGHT_DOWN gives 1, RIGHT_UP gives 2 and LEFT_DOWN gives
     * 3. Any other MixedDirection constant reads 0.
     */
    public static final int[] $SwitchMap$app$pivo$android$podsdk$model$MixedDirection;
    public static final int[] $SwitchMap$app$pivo$android$podsdk$model$LightPatternType;

    static {
        // The length comes from the enum as loaded, so an ordinal used as an index never falls
        // outside the array.
        int[] directionMap = new int[MixedDirection.values().length];
        // A NoSuchFieldError for one constant is swallowed here, so the later entries are still
        // written.
        try {
            directionMap[MixedDirection.RIGHT_DOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            directionMap[MixedDirection.RIGHT_UP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            directionMap[MixedDirection.LEFT_DOWN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$podsdk$model$MixedDirection = directionMap;

        // PatternA to PatternI map in order to 1 to 9, the same numbering used by the other
        // LightPatternType arrays in this package.
        int[] patternMap = new int[LightPatternType.values().length];
        try {
            patternMap[LightPatternType.PatternA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternF.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternG.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternH.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            patternMap[LightPatternType.PatternI.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$podsdk$model$LightPatternType = patternMap;
    }
}
