/*
 * Shared tuning table for SpeedPlanner. It pairs eight falling distance thresholds by index with
 * the first eight speed levels, and holds weights, index bounds and thresholds that start at zero
 * and are read by SpeedPlanner. getInstance creates one instance lazily.
 */
package app.pivo.ble.session;

import app.pivo.android.prosdk.util.PivoType;
import app.pivo.android.prosdk.util.Version;

public class SpeedTable {

    public static SpeedTable instance;
    public float weightX;
    public float weightY;
    /**
     * 距离值
     */
    public final float[] distances = new float[]{36.0f, 18.0f, 12.0f, 7.2f, 6.0f, 3.0f, 1.2f, 0.6f};
    public final CommandEncoder.SpeedLevel[] levels;
    public int startIndex;
    public int endIndex;
    public float maxThreshold;
    public float midThreshold;
    public float minThreshold;
    public double ratio;
    public float judgeScale;

    public SpeedTable() {
        // 创建默认版本对象，结果未保存
        new Version(0, PivoType.RED);
        levels = new CommandEncoder.SpeedLevel[]{
                CommandEncoder.SpeedLevel.SPEED_1, CommandEncoder.SpeedLevel.SPEED_2,
                CommandEncoder.SpeedLevel.SPEED_3, CommandEncoder.SpeedLevel.SPEED_4,
                CommandEncoder.SpeedLevel.SPEED_5, CommandEncoder.SpeedLevel.SPEED_6,
                CommandEncoder.SpeedLevel.SPEED_7, CommandEncoder.SpeedLevel.SPEED_8
        };
    }

    public static SpeedTable getInstance() {
        if (instance == null) {
            instance = new SpeedTable();
        }
        return instance;
    }

    /**
     * Returns the array itself, so SpeedTableCache shares the same array.
     */
    public CommandEncoder.SpeedLevel[] getLevels() {
        return levels;
    }

    public float[] getDistances() {
        return distances;
    }
}
