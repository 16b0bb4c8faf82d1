/*
 * Final class with no members beyond its implicit constructor.
 */
package app.pivo.android.sdk.controller;

public final class ControllerUtils {
}
