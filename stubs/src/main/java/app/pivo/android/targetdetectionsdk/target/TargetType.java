/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): the kinds
 * of target it looks for.
 */
package app.pivo.android.targetdetectionsdk.target;

public enum TargetType {
    NONE, BODY, FACE, DOG, HORSE
}
