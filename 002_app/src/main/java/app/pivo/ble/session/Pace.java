/*
 * Four pace modes, each with an integer code, plus public mutable tuning fields for bounds,
 * indices, tolerance and threshold.
 */
package app.pivo.ble.session;

public enum Pace {
    NONE(-1),
    NORMAL(0),
    SLOW(1),
    FAST(2);

    public float highBound;
    public float lowBound;
    public int startIndex;
    public int stepCount;
    public float tolerance;
    public float threshold;

    Pace(int value) {}
}
