/*
 * Lists nine light pattern identifiers, PatternA through PatternI, with ordinals 0 through 8 in
 * declaration order.
 */
package app.pivo.android.podsdk.model

enum class LightPatternType {
	PatternA, PatternB, PatternC, PatternD, PatternE, PatternF, PatternG, PatternH, PatternI
}
