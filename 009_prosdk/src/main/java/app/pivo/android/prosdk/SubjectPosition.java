/*
 * Names where the subject should sit in the frame: TurnController aims LEFT at the three-quarter
 * point, RIGHT at the quarter point and MIDDLE at the centre.
 */
package app.pivo.android.prosdk;

public enum SubjectPosition {
    MIDDLE(0),
    LEFT(1),
    RIGHT(2);

    public int index;

    SubjectPosition(int index){
        this.index = index;
    }

    public static SubjectPosition[] all() {
        return new SubjectPosition[]{
                MIDDLE,
                LEFT,
                RIGHT
        };
    }
}
