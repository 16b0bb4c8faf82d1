/*
 * Keeps references to the shared SpeedTable level and distance arrays, taken when it is built;
 * SpeedPlanner creates it lazily.
 */
package app.pivo.ble.session;

public class SpeedTableCache {
    public static SpeedTableCache instance;
    public final CommandEncoder.SpeedLevel[] levels;
    public final float[] distances;

    public SpeedTableCache() {
        levels = SpeedTable.getInstance().getLevels();
        distances = SpeedTable.getInstance().getDistances();
    }
}
