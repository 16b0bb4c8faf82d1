/*
 * Enumeration of Pivo types, with UNKNOWN as the fallback constant.
 */
package app.pivo.android.basicsdk.util;

public enum PivoType {

    RED,
    SILVER,
    BLACK,
    GOLD,
    LITE,
    MAX,
    X,
    REMOTE,
    CAM,
    MIC,
    LIGHT,

    UNKNOWN

}
