/*
 * Names three positions, each with an int code; get maps 0 to MIDDLE, 1 to LEFT, and every other
 * code, not only 2, to RIGHT.
 */
package app.pivo.android.plussdk;

enum PositionType
{
    MIDDLE(0),
    LEFT(1),
    RIGHT(2);

    private int type;

    PositionType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public static PositionType get(int type)
    {
        if (type == MIDDLE.getType())
        {
            return MIDDLE;
        }
        else if (type == LEFT.getType())
        {
            return LEFT;
        }
        return RIGHT;
    }
}
