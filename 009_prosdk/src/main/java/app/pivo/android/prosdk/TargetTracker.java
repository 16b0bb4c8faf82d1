/*
 * Connects object-detection results to an ActionTracker and to on-screen boxes. updateResults maps
 * each detection into preview space for drawing and keeps those at least 50 pixels on each side as
 * TrackedTargets. computeScaledBounds derives the preview-to-view scale and transformation matrix,
 * but only while targets is non-empty, and trackFrame returns early until that matrix exists.
 * trackFrame maps the chosen detection into view space, starts the ActionTracker once, then feeds
 * it frames until accumulated time passes a timeout that depends on RAM class and label; the next
 * call after that restarts tracking.
 */
package app.pivo.android.prosdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

public class TargetTracker {

    /**
     * rebuildTargets uses only the first colour.
     */
    public static final int[] boxColors = {
            Color.BLUE,
            Color.RED,
    };

    /**
     * Holds every detection that has a location, mapped to preview coordinates and paired with its
     * confidence, including boxes too small to track.
     */
    public final List<Pair<Float, RectF>> mappedRects = new LinkedList<>();

    public final Paint paint;
    public final List<TrackedTarget> targets = new LinkedList<>();


    public Context context;
    public ActionTracker actionTracker;
    public int sensorOrientation;
    public int previewWidth;
    public int previewHeight;
    public int viewWidth;
    public int viewHeight;
    public Matrix matrix;
    public float scale = 1f;
    public Rect bounds;
    public boolean frontCamera;
    /**
     * A value of 0 means no frame has been timed yet, so the first call adds no elapsed time.
     */
    public long lastTimeMillis = 0;
    public boolean started = false;
    /**
     * Accumulates uptime between trackFrame calls and is reset only when the timeout fires.
     */
    public long elapsedMillis = 0;
    public boolean tracking = false;

    public final String logTag = getClass().getSimpleName();

    public TargetTracker(Context context, ActionTracker actionTracker) {
        this.context = context;
        this.actionTracker = actionTracker;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(100);
    }
    public boolean getTracking(){
        return tracking;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public synchronized void setPreviewSize(final int width, final int height, int orientation) {
        previewWidth = width;
        previewHeight = height;
        sensorOrientation = orientation;
    }


    public synchronized void updateResults(final List<ObjectDetector.Recognition> results) {
        rebuildTargets(results);
    }

    public void setViewSize(int width, int height) {
        viewHeight = height;
        viewWidth = width;
    }

    /**
     * Returns null when there are no targets or bounds is null. As a side effect it sets scale and
     * matrix, which trackFrame depends on.
     */
    public Rect computeScaledBounds() {
        if (!targets.isEmpty()) {
            // At sensor orientations of 90 or 270 the image is rotated relative to the view, so
            // preview width and height swap.
            boolean swappedDimensions = sensorOrientation % 180 == 90;

            // The multiplier is the largest factor that fits the rotated preview inside the view.
            // For example, a 640x480 preview at sensor orientation 90 in a 1080x1920 view gives
            // min(1080/480, 1920/640) = 2.25.
            final float multiplier =
                    Math.min(
                            (float) viewWidth / (swappedDimensions ? previewHeight : previewWidth),
                            (float) viewHeight / (swappedDimensions ? previewWidth : previewHeight)
                    );
            scale = multiplier;
            matrix =
                    ImageUtils.getTransformationMatrix(
                            previewWidth,
                            previewHeight,
                            (int) (multiplier * (swappedDimensions ? previewHeight : previewWidth)),
                            (int) (multiplier * (swappedDimensions ? previewWidth : previewHeight)),
                            sensorOrientation,
                            false);

            if (bounds != null) {
                return new Rect((int) (scale * bounds.left),
                        (int) (scale * bounds.top),
                        (int) (scale * bounds.right),
                        (int) (scale * bounds.bottom));
            }
        }
        return null;
    }

    public static class TrackedTarget {
        public float score;
        public RectF bounds;
        public String label;
        public int color;
    }

    /**
     * Every call records the time before any early return, so elapsed time keeps growing even
     * while the matrix is unset.
     */
    public void trackFrame(byte[] data, final int width, final int height, final ObjectDetector.Recognition result, int orientation, boolean isPortrait, String label) {
        Log.d(logTag,"Tracking");

        long currTimeMillis = SystemClock.uptimeMillis();
        long diff = currTimeMillis - lastTimeMillis;
        if (lastTimeMillis != 0) {
            elapsedMillis += diff;
        }
        lastTimeMillis = currTimeMillis;

        Rect rectBounds = new Rect();
        RectF location = result.getLocation();
        if (getMatrix() == null) {
            return;
        }
        // Maps the detection box from frame coordinates into view coordinates, changing location
        // in place.
        getMatrix().mapRect(location);
        // Mirrors the box for the front camera. In landscape the horizontal span is reflected
        // across viewHeight: left 100 and right 300 with viewHeight 1080 become 780 and 980. In
        // portrait, top and bottom are reflected across viewWidth instead.
        if (frontCamera) {
            if (!isPortrait) {
                float tmp = location.right;
                location.right = viewHeight - location.left;
                location.left = viewHeight - tmp;
            } else {
                float tmp = location.bottom;
                location.bottom = viewWidth - location.top;
                location.top = viewWidth - tmp;
            }
        }
        location.round(rectBounds);
        // Dividing by scale reverses the view multiplier, so a 225-pixel edge at scale 2.25
        // becomes 100.
        Rect scaledRectBounds = new Rect(
                (int) (rectBounds.left / scale),
                (int) (rectBounds.top / scale),
                (int) (rectBounds.right / scale),
                (int) (rectBounds.bottom / scale));
        int doReverseMapping = !isPortrait ? 1 : 0;
        // On the first call, or the first call after a timeout, tracking starts with this frame's
        // box. The same frame is then also passed to updateFrameCameraApi1 below.
        if (!started && actionTracker != null) {
            tracking = true;
            actionTracker.startTracking(data, ImageFormat.YUV_420_888, width, height, scaledRectBounds, frontCamera ? 1 : 0, orientation, doReverseMapping );
            started = true;
        }
        if (started) {
            actionTracker.updateFrameCameraApi1(data, ImageFormat.YUV_420_888, width, height, frontCamera ? 1 : 0, orientation, doReverseMapping);

            // After the timeout, started is cleared so the next call reinitialises the tracker
            // with a fresh box; a person on an A1 device times out after 1000 ms.
            if (elapsedMillis > getTimeoutMillis(result)) {
                tracking = false;
                started = false;
                elapsedMillis = 0;
            }
        }
    }

    /**
     * Scores each candidate by intersection over union: intersection area divided by the sum of
     * both areas minus the intersection. A candidate must overlap and score above 0.20. Two
     * 100×100 boxes offset by 50 pixels score 5000/15000 ≈ 0.33. On equal scores the earlier
     * candidate wins. Returns null for a null result, an empty list or no qualifying overlap.
     */
    public ObjectDetector.Recognition findBestMatch(List<ObjectDetector.Recognition> targets, ObjectDetector.Recognition result) {
        if (result != null && !targets.isEmpty()) {
            float maxStrength = 0.0f;
            float strength;
            float box1W;
            float box1H;
            float box2W;
            float box2H;
            ObjectDetector.Recognition bestTarget = null;

            for (ObjectDetector.Recognition target : targets) {
                RectF location1 = target.getLocation();
                RectF location2 = result.getLocation();
                RectF intersection = new RectF();
                boolean hasIntersection = intersection.setIntersect(location1, location2);
                float intersectionArea = intersection.width() * intersection.height();

                box1W = location1.width();
                box1H = location1.height();
                box2W = location2.width();
                box2H = location2.height();

                strength = intersectionArea / ((box1W * box1H) + (box2W * box2H) - intersectionArea);
                if (hasIntersection && strength > 0.20f) {
                    if (strength > maxStrength) {
                        maxStrength = strength;
                        bestTarget = target;
                    }
                }
            }
            return bestTarget;
        }
        return null;
    }

    public final Matrix getMatrix() {
        return matrix;
    }

    /**
     * Classifies RAM through ActivityManager on every call. A1 and B1 give a "person" detection
     * 1000 ms, while C1, C2 and B2 give it 3000 ms; any other label gets 5000 ms.
     */
    public final int getTimeoutMillis(ObjectDetector.Recognition result) {
        switch (RamClassifier.classify(context)) {
            case A1:
            case B1:
                if (result.getTitle().compareTo("person") == 0) {
                    return 1000;
                }
                return 5000;
            default:
                if (result.getTitle().compareTo("person") == 0) {
                    return 3000;
                }
                return 5000;
        }
    }

    /**
     * Works on a copy of the current matrix. The size filter uses the frame-space box before
     * mapping, so a 40×200 detection is drawn through mappedRects but never tracked.
     */
    public final void rebuildTargets(final List<ObjectDetector.Recognition> results) {
        // Rebuild the set of boxes to draw from the latest results
        final List<Pair<Float, ObjectDetector.Recognition>> rectsToTrack = new LinkedList<>();

        mappedRects.clear();

        final Matrix tempMatrix = new Matrix(getMatrix());

        for (final ObjectDetector.Recognition result : results) {
            if (result.getLocation() == null) {
                continue;
            }

            final RectF detectionFrameRect = new RectF(result.getLocation());

            final RectF detectionPreviewRect = new RectF();
            tempMatrix.mapRect(detectionPreviewRect, detectionFrameRect);

            mappedRects.add(new Pair<>(result.getConfidence(), detectionPreviewRect));

            if (detectionFrameRect.width() < 50 || detectionFrameRect.height() < 50) {
                continue;
            }
            rectsToTrack.add(new Pair<>(result.getConfidence(), result));
        }

        // targets is cleared only after all results are processed, so it is replaced in one step.
        targets.clear();

        for (final Pair<Float, ObjectDetector.Recognition> potentialTarget : rectsToTrack) {
            final TrackedTarget trackedTarget = new TrackedTarget();
            trackedTarget.score = potentialTarget.first;
            trackedTarget.bounds = new RectF(potentialTarget.second.getLocation());
            trackedTarget.label = potentialTarget.second.getTitle();
            trackedTarget.color = boxColors[0];
            targets.add(trackedTarget);
        }
    }
}
