package app.pivo.android.prosdk.tracking;

/**
 * Defines the tracking type.
 */
public enum Tracking {

    /**
     * Action tracking
     */
    ACTION(1),
    /**
     * Person tracking
     */
    PERSON(2),
    /**
     * Horse tracking
     */
    HORSE(3),
    /**
     * Face tracking
     */
    FACE(4),
    /**
     * Dog tracking
     */
    DOG(5),
    /**
     * No tracking
     */
    NONE(0),
    /**
     * Initial value, no Direct Use
     */
    INITIAL(-1);
    /**
     * Numeric code per mode, not the ordinal: NONE is 0 and INITIAL is -1 despite being declared
     * last.
     */
    public int type;

    Tracking(int type) {
        this.type = type;
    }

    /**
     * Returns the type.
     *
     * @return type
     */
    public int getType() {
        return type;
    }
}
