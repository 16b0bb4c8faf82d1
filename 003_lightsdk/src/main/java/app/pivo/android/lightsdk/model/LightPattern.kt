/*
 * Enumerates three pattern constants, whose ordinals follow declaration order from Type_1 at 0.
 */
package app.pivo.android.lightsdk.model

enum class LightPattern {
    Type_1,
    Type_2,
    Type_3
}
