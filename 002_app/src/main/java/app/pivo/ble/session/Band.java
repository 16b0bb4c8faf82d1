/*
 * Defines five bands, declared with integer codes 1 through 5.
 */
package app.pivo.ble.session;

public enum Band {
    C1(1),
    C2(2),
    B1(3),
    B2(4),
    A1(5);

    Band(int value) {}
}
