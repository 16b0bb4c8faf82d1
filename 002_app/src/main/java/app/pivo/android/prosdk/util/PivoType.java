package app.pivo.android.prosdk.util;

/**
 * Defines the Pivo type.
 * It enumerates the supported Pivos.
 */
public enum PivoType {
    /**
     * Pivo Red Product
     */
    RED,
    /**
     * Pivo  Silver Product
     */
    SILVER,
    /**
     * Pivo Black Product
     */
    BLACK,
    /**
     * Pivo Gold Product
     */
    GOLD,
    /**
     * Pivo       Lite Product
     */
    LITE,
    /**
     * Pivo Unknown Product
     */
    UNKNOWN
}
