/*
 * Declares the command builders used to talk to a pod. Most methods take SDK model values or plain
 * numbers and return a byte array. The int-array methods (queryTimeouts, queryLimits, queryRanges,
 * getSupportedValues) return value tables instead. ParameterTables.loadTable calls queryRanges
 * with kind 0 and returns the implementation's answer unchanged as table 0.
 */
package app.pivo.command;

import app.pivo.android.podsdk.model.DegreeUnit;
import app.pivo.android.podsdk.model.HorizontalDirection;
import app.pivo.android.podsdk.model.LEDColor;
import app.pivo.android.podsdk.model.LegacySpeed;
import app.pivo.android.podsdk.model.LightPatternType;
import app.pivo.android.podsdk.model.MixedDirection;
import app.pivo.android.podsdk.model.PivoDeviceCategory;
import app.pivo.android.podsdk.model.SoundType;
import app.pivo.android.podsdk.model.Speed;
import app.pivo.android.podsdk.model.VerticalDirection;

import java.util.List;

public interface PodCommandSource {
    byte[] buildGetInfo();

    byte[] buildGetStatus();

    byte[] buildSetName(String name);

    byte[] buildPing();

    byte[] buildReset();

    byte[] buildSetFlag(boolean enabled);

    byte[] buildSetLevel(int level);

    byte[] buildStop();

    byte[] buildSelect(int index);

    byte[] buildRotateByDegrees(int degrees, int speed, DegreeUnit unit, HorizontalDirection direction);

    byte[] buildQuery(int type);

    byte[] buildSetSound(SoundType sound);

    byte[] buildSetMicEnabled(boolean enabled);

    /**
     * buildMove and buildLegacyMove take the same arguments except the profile type, which is
     * Speed here and LegacySpeed in buildLegacyMove.
     */
    byte[] buildMove(int speed, HorizontalDirection direction, Speed speedProfile, int timeMs);

    byte[] buildLegacyMove(int speed, HorizontalDirection direction, LegacySpeed speedProfile, int timeMs);

    byte[] buildTilt(VerticalDirection direction, Speed speedProfile, int timeMs);

    byte[] buildGetBattery();

    byte[] buildGetVersion();

    byte[] buildSleep();

    byte[] buildSetSpeed(Speed speedProfile);

    int[] queryTimeouts(int category);

    byte[] buildAccelerate(Speed speedProfile, int timeMs);

    byte[] buildDecelerate(Speed speedProfile, int timeMs);

    byte[] buildGetSettings();

    byte[] buildCalibrate();

    byte[] buildGetSensors();

    byte[] buildGetLightState();

    byte[] buildSetLightPattern(LightPatternType type, int parameter);

    byte[] buildGetMicMode();

    byte[] buildHandshake(PivoDeviceCategory category, byte major, int minor, int patch);

    byte[] buildDisconnect();

    byte[] buildRaw(byte[] payload, int flags);

    /**
     * Takes the same payload and flags as buildRaw, plus a separate key array.
     */
    byte[] buildRawWithKey(byte[] payload, byte[] key, int flags);

    int[] queryLimits(int category);

    /**
     * Its result for kind 0 becomes table 0 of ParameterTables.loadTable, with no copy or check in
     * between.
     */
    int[] queryRanges(int kind);

    int[] getSupportedValues();

    byte[] buildDrive(HorizontalDirection direction, Speed speedProfile, int timeMs);

    /**
     * DirectionSwitchMap gives case numbers only to RIGHT_DOWN, RIGHT_UP and LEFT_DOWN among
     * MixedDirection values. Each of the two legs pairs its own Speed with its own time in
     * milliseconds.
     */
    byte[] buildMixedDrive(MixedDirection mixedDirection, Speed firstSpeed, int firstTimeMs,
                           Speed secondSpeed, int secondTimeMs);

    byte[] buildSpin(Speed speed, int timeMs);

    /**
     * Takes a step count together with a list of LEDColor values.
     */
    byte[] buildSequence(int steps, List<LEDColor> commands);
}
