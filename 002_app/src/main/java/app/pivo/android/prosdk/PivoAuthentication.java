/*
 * Loads pivoauth-lib and exposes two native calls, one computing an answer for an auth code and
 * key number, one checking an in/out code pair; callers pass codes explicitly rather than using
 * authCode.
 */
package app.pivo.android.prosdk;

public class PivoAuthentication {
    public int authCode;

    static {
        System.loadLibrary("pivoauth-lib");
    }

    public PivoAuthentication(int authCode) {
        this.authCode = authCode;
    }

    public native int getAuthAnswer(int authCode, int keyNumber);
    public native boolean verifyAuthCode(int authCodeIn, int authCodeOut, int keyNumber);
}
