/*
 * Lists three pattern types; ordinals follow declaration order, so Type_1 is 0.
 */
package app.pivo.android.lightsdk.model

enum class LightPattern {
    Type_1,
    Type_2,
    Type_3
}
