/*
 * Four sensitivity levels, each carrying an integer mode from -1 for NONE to 2 for FAST.
 */
package app.pivo.android.prosdk;

public enum PivoSensitivity {
    NONE (-1),
    NORMAL (0),
    SLOW (1),
    FAST(2);

    private int mode;

    PivoSensitivity(int value) {
        this.mode = value;
    }

    public int getMode() {
        return mode;
    }
}
