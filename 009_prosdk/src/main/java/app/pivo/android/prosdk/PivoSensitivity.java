/*
 * Tracking speed choices, each carrying an integer mode from -1 to 3.
 */
package app.pivo.android.prosdk;

public enum PivoSensitivity {
    NONE(-1), NORMAL(0), SLOW(1), FAST(2), SLOWER(3);

    private int mode;

    PivoSensitivity(int m){
        mode = m;
    }

    public int getMode(){
        return mode;
    }
}
