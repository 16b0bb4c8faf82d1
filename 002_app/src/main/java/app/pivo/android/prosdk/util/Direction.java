package app.pivo.android.prosdk.util;

/**
 * Defines the Pivo movement direction.
 */
public enum Direction {
    /**
     * Pivo Right movement
     */
    RIGHT,
    /**
     * Pivo Left movement
     */
    LEFT,
}
