/*
 * Defines three alignment choices, each given an integer code at declaration.
 */
package app.pivo.ble.session;

public enum Alignment {
    MIDDLE(0), LEFT(1), RIGHT(2);

    Alignment(int value) {}
}
