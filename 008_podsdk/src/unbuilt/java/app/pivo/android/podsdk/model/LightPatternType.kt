/*
 * Lists eight light pattern identifiers, PatternA through PatternH, with ordinals 0 through 7.
 */
package app.pivo.android.podsdk.model

enum class LightPatternType {
    PatternA,
    PatternB,
    PatternC,
    PatternD,
    PatternE,
    PatternF,
    PatternG,
    PatternH
}
