/*
 * Builds one array that turns a LightPatternType ordinal into a case number, with PatternA giving
 * 1 up to PatternI giving 9, filled once in the static initializer. The numbering matches the
 * other LightPatternType arrays in this package, so switches built on any of them see the same
 * case numbers.
 */
package app.pivo.command;

import app.pivo.android.podsdk.model.LightPatternType;

/**
 * Maps enum ordinals to switch case numbers.
 */
public abstract class LightPatternCodeMap {
    public static final int[] $SwitchMap$app$pivo$android$podsdk$model$LightPatternType;

    static {
        // Sized from the enum as loaded, so any ordinal is in range. Constants that are not mapped
        // read 0.
        int[] map = new int[LightPatternType.values().length];
        // The per-entry try lets a constant that is absent at run time be skipped without stopping
        // the remaining assignments.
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
