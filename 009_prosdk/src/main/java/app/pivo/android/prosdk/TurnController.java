/*
 * Converts a target point on screen into pan commands for the device. Callers configure size,
 * orientation, camera facing, lock state, subject position and sensitivity through chained
 * setters, and setSdk must come first because pivo is used without a null check. Each moveTowards
 * refreshes the shared SpeedProfile, measures the point's offset from the spot given by
 * getCenterPoint, and passes it to turnToward. turnToward combines that offset with the movement
 * since the last turn into an angle, stops inside a dead zone, and otherwise picks a speed from
 * TurnSpeedTable and turns left or right.
 */
package app.pivo.android.prosdk;

import android.graphics.PointF;

public class TurnController {
    public static TurnController getInstance() {
        if (instance == null) {
            instance = new TurnController();
        }
        return instance;
    }

    public static TurnController instance;

    public PivoProSdk pivo;
    public final SpeedProfile settings = SpeedProfile.getInstance();
    public SensitivityMode sensitivity = SensitivityMode.NORMAL;
    public int width;
    public int height;
    public int orientation;
    public boolean locked;
    public boolean frontCamera = true;
    public SubjectPosition position = SubjectPosition.MIDDLE;
    /**
     * No setter is shown for zoom, so configure receives 1.0 unless the field is written directly.
     */
    public double zoom = 1.0;
    /**
     * (0,0) serves as "no previous point": the first moveTowards replaces it with the incoming
     * point, so the motion term starts at zero.
     */
    public PointF lastPoint = new PointF(0,0);

    public TurnController setSdk(PivoProSdk sdk) {
        this.pivo = sdk;
        return this;
    }

    public TurnController setPosition(SubjectPosition position) {
        this.position = position;
        return this;
    }

    public TurnController setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public TurnController setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
        return this;
    }

    public TurnController setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public TurnController setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public TurnController setSensitivity(SensitivityMode sensitivityMode) {
        this.sensitivity = sensitivityMode;
        return this;
    }

    /**
     * NONE stops the device and skips all calculation.
     */
    public void moveTowards(PointF point) {
        if (sensitivity.equals(SensitivityMode.NONE)) {
            pivo.stop();
            return;
        }
        settings.configure(zoom, sensitivity, pivo.getVersion());
        PointF centerPoint = getCenterPoint();
        PointF centerTranslation = new PointF(centerPoint.x - point.x, centerPoint.y - point.y);

        if (lastPoint.equals(new PointF(0,0))) {
            lastPoint = point;
        }

        // Odd orientations measure along x, flipping the sign for orientation 1 with the front
        // camera and orientation 3 with the back camera.
        if (orientation % 2 ==1) {
            // odd orientations use the translation in x for center movement
            float translationInX =  (orientation == 1 && frontCamera)
                    ||
                    (orientation == 3 && !frontCamera)
                    ? -centerTranslation.x : centerTranslation.x;
            turnToward(point,width, translationInX,true);
        } else {
            // even orientations use the translation on the axis the target was placed on for center movement
            float translationInY = (orientation == 2 ? -1 : 1) * (locked ? centerTranslation.y : centerTranslation.x);
            turnToward(point,height, translationInY, !locked);
        }

    }

    /**
     * Places the aim point at 3/4 for LEFT, 1/4 for RIGHT and 1/2 otherwise, so a width of 1080
     * with LEFT gives 810. Odd orientations use width along x. Even orientations use height, along
     * y when locked and along x when unlocked.
     */
    public final PointF getCenterPoint() {
        if (locked) {
            if (orientation % 2 ==1) {
                if (position == SubjectPosition.LEFT) {
                    return  new PointF(width * 3/4f,0);
                } else if (position == SubjectPosition.RIGHT) {
                    return  new PointF(width/4f,0);
                }
                return new PointF(width/2f,0);
            }
            if (position == SubjectPosition.LEFT) {
                return  new PointF(0, height * 3/4f);
            } else if (position == SubjectPosition.RIGHT) {
                return  new PointF(0, height/4f);
            }
            return new PointF(0, height/2f);
        }
        if (orientation % 2 ==1) {
            if (position == SubjectPosition.LEFT) {
                return  new PointF(width * 3/4f,0);
            } else if (position == SubjectPosition.RIGHT) {
                return  new PointF(width/4f,0);
            }
            return new PointF(width/2f,0);
        }
        if (position == SubjectPosition.LEFT) {
            return  new PointF(height * 3/4f, 0);
        } else if (position == SubjectPosition.RIGHT) {
            return  new PointF(height/4f, 0);
        }
        return new PointF(height/2f, 0);
    }

    /**
     * Example: max 1080 and angleStep 33 give angleDelta 540/33 ≈ 16.36. With point x 800, centre
     * 540, last x 780, currentAngle 1.8 and currentSpeed 0.4, the sum is 1.8×260 + 0.4×20 = 476,
     * and 476/16.36 ≈ 29.1. The isPortrait flag selects the x axis when true and the y axis when
     * false.
     */
    public final void turnToward(PointF point, int max, float translation, boolean isPortrait) {
        float angleDelta = (max/2f)/settings.angleStep;
        float angleToPos = (isPortrait
                ?
                Math.abs((settings.getCurrentAngle() * (point.x - getCenterPoint().x))
                        +
                (settings.getCurrentSpeed() * (point.x - (lastPoint).x))
                )
                :
                Math.abs((settings.getCurrentAngle() * (point.y - getCenterPoint().y))
                        +
                (settings.getCurrentSpeed() * (point.y - (lastPoint).y)))
        )
                        / angleDelta;
        // Stops if the weighted angle is below 2.5 or the offset lies within 5% of max, for
        // example 54 pixels of 1080.
        if (angleToPos < 2.5f || Math.abs(translation) <= max * settings.deadZoneRatio) {
            // stop
            pivo.stop();
            return;
        }
        // For version 0, an angle of 29.1 in NORMAL's window at zoom 1 resolves to SPEED_1 and
        // sends 10. Later versions send twice the pulse count: with angleFactor 36, 180/29.1
        // truncates to 6, so 12 is sent.
        int slow;
        if (pivo.getVersion().getVersion() == 0) {
            slow = TurnSpeedTable.getInstance().levelForAngle(angleToPos).getSeconds();
        } else {
            slow = (TurnSpeedTable.getInstance().pulseCountForAngle(angleToPos)*2);
        }
        // lastPoint advances only when a turn is issued, so inside the dead zone the motion term
        // keeps measuring from the last turn.
        lastPoint = point;
        // Direction follows the sign of translation and is swapped between front and back cameras.
        if (translation < 0) {
            if (frontCamera) {
                pivo.turnLeftContinuously(slow);
            } else {
                pivo.turnRightContinuously(slow);
            }
        } else {
            if (frontCamera) {
                pivo.turnRightContinuously(slow);
            } else {
                pivo.turnLeftContinuously(slow);
            }
        }
    }
}
