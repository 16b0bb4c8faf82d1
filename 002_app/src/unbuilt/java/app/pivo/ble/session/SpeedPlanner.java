/*
 * Turns a tracked point's offset from an anchor into a rotation period and hands it to the
 * controller. updateSpeed combines the offset from getAnchorPoint with the movement since
 * lastPoint and scales the result by the object's size. It then either resets the controller or
 * picks a period, from the level table on version 0 or from a formula otherwise. setController and
 * the frame fields must be set before updateSpeed runs; getInstance lazily creates one shared
 * instance.
 */
package app.pivo.ble.session;

import android.graphics.PointF;

import app.pivo.android.prosdk.exceptions.UnsupportedSpeedException;

public class SpeedPlanner {
    public static SpeedPlanner instance;
    public SpeedController controller;
    public final SpeedTable table;
    /**
     * Swaps which controller method each sign of distance uses.
     */
    public boolean forward = true;

    public double speedFactor = 1.0;
    public Alignment alignment = Alignment.MIDDLE;
    public Pace pace = Pace.NORMAL;

    public boolean portrait;
    public int rotation;
    public int frameWidth;
    public int frameHeight;

    public PointF lastPoint = new PointF(0f, 0f);

    public SpeedPlanner() {
        table = SpeedTable.getInstance();
    }

    public static SpeedPlanner getInstance() {
        if (instance == null) {
            instance = new SpeedPlanner();
        }
        return instance;
    }

    public SpeedPlanner setController(SpeedController controller) {
        this.controller = controller;
        return this;
    }

    /**
     * Odd rotations, and landscape with even rotation, give an x anchor; portrait with even
     * rotation gives a y anchor. LEFT sits at three quarters, RIGHT at one quarter and MIDDLE at
     * half. Only 1 % 2 matches the odd case, so negative odd rotations take the even branch.
     */
    public final PointF getAnchorPoint() {
        if (portrait) {
            if (rotation % 2 == 1) {
                if (alignment == Alignment.LEFT) {
                    return new PointF(frameWidth * 3 / 4.0f, 0);
                } else if (alignment == Alignment.RIGHT) {
                    return new PointF((float) frameWidth / 4, 0);
                } else {
                    return new PointF((float) frameWidth / 2, 0);
                }
            } else {
                if (alignment == Alignment.LEFT) {
                    return new PointF(0, frameHeight * 3 / 4.0f);
                } else if (alignment == Alignment.RIGHT) {
                    return new PointF(0, (float) frameHeight / 4);
                } else {
                    return new PointF(0, (float) frameHeight / 2);
                }
            }
        } else {
            if (rotation % 2 == 1) {
                if (alignment == Alignment.LEFT) {
                    return new PointF(frameWidth * 3 / 4.0f, 0);
                } else if (alignment == Alignment.RIGHT) {
                    return new PointF((float) frameWidth / 4, 0);
                } else {
                    return new PointF((float) frameWidth / 2, 0);
                }
            } else {
                // Landscape with even rotation measures along x using frameHeight, so a
                // frameHeight of 720 with LEFT gives x = 540.
                if (alignment == Alignment.LEFT) {
                    return new PointF(frameHeight * 3 / 4.0f, 0);
                } else if (alignment == Alignment.RIGHT) {
                    return new PointF((float) frameHeight / 4, 0);
                } else {
                    return new PointF((float) frameHeight / 2, 0);
                }
            }
        }
    }

    /**
     * 根据选中物体的位置变化来规划未来的速度变化
     */
    public final void updateSpeed(PointF point, int size, float distance, boolean desiredHorizontalMode) {
        // Half the size over table.judgeScale, so size 200 with judgeScale 50 gives 2.
        float judgeScale = (float) size / 2f / table.judgeScale;
        // A weighted sum of the offset from the anchor and the motion since the last applied
        // point, along x in horizontal mode. For example, weightX 1, weightY 0.5, x 700, anchor
        // 540 and last x 680 give |160 + 10| = 170, which divided by 2 is dis 85.
        float rawDis = desiredHorizontalMode ? (float) (Math.abs(table.weightX * (point.x - getAnchorPoint().x) + table.weightY * (point.x - lastPoint.x))) : (float) (Math.abs(table.weightX * (point.y - getAnchorPoint().y) + table.weightY * (point.y - lastPoint.y)));
        float dis = rawDis / judgeScale;
        // Being near the anchor, or having a distance within 5% of the size, resets and returns
        // early without updating lastPoint.
        if (dis < 2.5f || Math.abs(distance) <= (float) size * 0.05f) {
            controller.reset();
            return;
        }
        int sec = 0;
        if (controller.getVersion2().getVersion() == 0) {
            if (SpeedTableCache.instance == null) {
                SpeedTableCache.instance = new SpeedTableCache();
            }

            int start = SpeedTable.getInstance().startIndex;
            int end = SpeedTable.getInstance().endIndex;
            CommandEncoder.SpeedLevel result;
            // Distances fall as the index rises while periods grow, so a larger dis picks a
            // shorter period. endIndex must be at most 7, because levels and distances are read at
            // that index.
            if (dis >= SpeedTable.getInstance().maxThreshold) {
                result = SpeedTableCache.instance.levels[start];
            } else if (dis <= SpeedTable.getInstance().minThreshold) {
                result = SpeedTableCache.instance.levels[end];
            } else {
                result = SpeedTableCache.instance.levels[start];
                // The scan needs dis strictly inside an interval; a dis equal to a table entry
                // matches nothing and keeps the start level. For example, dis 10 lies between 12
                // and 7.2; since 12 - 10 = 2 is less than 10 - 7.2 = 2.8, index 2 wins, giving
                // SPEED_3 at 30 seconds.
                for (int i = start; i < end; i++) {
                    float high = SpeedTableCache.instance.distances[i];
                    float low = SpeedTableCache.instance.distances[i + 1];
                    if (dis < high && dis > low) {
                        // The distances from dis to high and to low are compared, and the level
                        // of the nearer entry is picked.
                        result = high - dis < dis - low ? SpeedTableCache.instance.levels[i] : SpeedTableCache.instance.levels[i + 1];
                        break;
                    }
                }
            }

            sec = result.seconds;
        } else {
            if (SpeedTableCache.instance == null) {
                SpeedTableCache.instance = new SpeedTableCache();
            }
            // At or above midThreshold this uses maxThreshold truncated; otherwise 180 / dis
            // truncated. The result is then doubled, so dis 20 gives 9 * 2 = 18 seconds.
            sec = (dis >= SpeedTable.getInstance().midThreshold ? (int) SpeedTable.getInstance().maxThreshold : (int) (180 / dis)) * 2;
        }

        // Recorded only when a speed is sent, so the motion term is measured from the last applied
        // point.
        lastPoint = point;

        // A negative distance uses applySpeedStep when forward is true and applySpeed otherwise;
        // non-negative distances flip that choice. An unsupported speed only prints a stack trace.
        try {
            if (distance < 0) {
                if (forward) {
                    controller.applySpeedStep(sec);
                } else {
                    controller.applySpeed(sec);
                }
            } else {
                if (forward) {
                    controller.applySpeed(sec);
                } else {
                    controller.applySpeedStep(sec);
                }
            }
        } catch (UnsupportedSpeedException e) {
            e.printStackTrace();
        }
    }
}
