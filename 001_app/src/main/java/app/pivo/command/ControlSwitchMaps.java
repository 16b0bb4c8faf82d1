/*
 * Builds four lookup arrays, one for each imported SDK enum (LED, Sound, MicMode, Bypass). Each
 * array turns a constant's ordinal into a fixed case number starting at 1, so switches that use it
 * branch on a stable number even if the enum's declaration order changes. Each array is filled
 * completely in the static initializer before it is assigned to its final field.
 */
package app.pivo.command;

import app.pivo.android.sdk.util.Bypass;
import app.pivo.android.sdk.util.LED;
import app.pivo.android.sdk.util.MicMode;
import app.pivo.android.sdk.util.Sound;

/**
 * Maps enum ordinals to switch case numbers.
 */
public abstract class ControlSwitchMaps {
    /**
     * Indexed by LED ordinal: BLINKING_WHITE gives 1 and so on up to RED, which gives 6. Any other
     * constant reads 0.
     */
    public static final int[] $SwitchMap$app$pivo$android$sdk$util$LED;
    public static final int[] $SwitchMap$app$pivo$android$sdk$util$Sound;
    public static final int[] $SwitchMap$app$pivo$android$sdk$util$MicMode;
    public static final int[] $SwitchMap$app$pivo$android$sdk$util$Bypass;

    static {
        // The size comes from values().length of the enum as loaded at run time, so every ordinal
        // is a valid index even if the enum has more constants than are listed here.
        int[] ledMap = new int[LED.values().length];
        // Each entry has its own try, so a constant missing at run time throws NoSuchFieldError
        // only for that entry. Its slot stays 0 and the remaining entries are still filled.
        try {
            ledMap[LED.BLINKING_WHITE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ledMap[LED.WHITE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ledMap[LED.BLINKING_BLUE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ledMap[LED.BLUE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ledMap[LED.BLINKING_RED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ledMap[LED.RED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$sdk$util$LED = ledMap;

        int[] soundMap = new int[Sound.values().length];
        try {
            soundMap[Sound.BASS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            soundMap[Sound.SMOOTH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            soundMap[Sound.VIBRANT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            soundMap[Sound.VOICE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            soundMap[Sound.TREBLE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$sdk$util$Sound = soundMap;

        int[] micModeMap = new int[MicMode.values().length];
        try {
            micModeMap[MicMode.EXTERNAL_MIC_ONLY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            micModeMap[MicMode.INTERNAL_MIC_ONLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            micModeMap[MicMode.ALL_MIC_OFF.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$sdk$util$MicMode = micModeMap;

        // Bypass has two mapped cases: ON gives 1 and OFF gives 2.
        int[] bypassMap = new int[Bypass.values().length];
        try {
            bypassMap[Bypass.ON.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            bypassMap[Bypass.OFF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$pivo$android$sdk$util$Bypass = bypassMap;
    }
}
