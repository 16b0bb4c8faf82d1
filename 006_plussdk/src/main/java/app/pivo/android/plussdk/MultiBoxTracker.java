/*
 * Keeps the latest detections, maps boxes between camera-frame and canvas coordinates, and drives
 * an ActionTracker over successive frames. setFrameConfiguration and setLayout supply the sizes.
 * draw turns these into the scale multiplier and the frame-to-canvas matrix, but only once
 * trackResults has left a tracked object. track does nothing until that matrix exists; it then
 * hands the detection box, scaled back to frame pixels, to ActionTracker and restarts it after a
 * per-device, per-label interval.
 */
package app.pivo.android.plussdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import app.pivo.android.prosdk.ObjectDetector.Recognition;
import app.pivo.android.prosdk.ActionTracker;
import app.pivo.android.prosdk.ImageUtils;
import app.pivo.android.prosdk.RamClassifier;

/**
 * A tracker wrapping ActionTracker that also matches existing objects to new detections.
 */
class MultiBoxTracker {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;


	/**
	 * Intersection-over-union that a proposed box must exceed in handleDetection.
	 */
	private static final float MAX_OVERLAP = 0.2f;
	/**
	 * Minimum frame-pixel width and height for a detection to be tracked; a 40x120 box still gets
	 * a screen rect but is not tracked.
	 */
	private static final float MIN_SIZE = 50.0f;
	private static final int[] COLORS = {
			Color.BLUE,
			Color.RED,
	};

	private final List<Pair<Float, RectF>> screenRects = new LinkedList<>();
	private final List<TrackedRecognition> trackedObjects = new LinkedList<>();
	private final Paint boxPaint = new Paint();

	/**
	 * Stays null until draw first runs with tracked objects.
	 */
	private Matrix frameToCanvasMatrix;
	private int frameWidth;
	private int frameHeight;
	private int sensorOrientation;

	private ActionTracker mTracker;
	/**
	 * Canvas pixels per frame pixel, recomputed in draw; track divides by it to return to frame
	 * scale.
	 */
	private float multiplier = 1;

	public MultiBoxTracker(Context context, ActionTracker objectTracker) {
		mContext = context;
		mTracker = objectTracker;
		boxPaint.setStyle(Style.STROKE);
		boxPaint.setStrokeWidth(5.0f);
        boxPaint.setStrokeCap(Cap.ROUND);
        boxPaint.setStrokeJoin(Join.ROUND);
        boxPaint.setStrokeMiter(100);
	}

	public boolean isTrackingProcessing() {
		return trackingProcessing;
	}

	private boolean trackingProcessing = false;

	private PointF center;
	private Rect targetToTrack;

	public void setTargetToTrack(Rect target) {
		targetToTrack = target;
	}
	private boolean frontCamera;
	public void setFrontCamera(boolean frontCamera){
		this.frontCamera = frontCamera;
	}

	public synchronized void setFrameConfiguration(
			final int width, final int height, final int sensorOrientation) {
		frameWidth = width;
		frameHeight = height;
		this.sensorOrientation = sensorOrientation;
	}

	public synchronized void trackResults(final List<Recognition> results) {
		processResults(results);
	}

	private Matrix getFrameToCanvasMatrix() {
		return frameToCanvasMatrix;
	}

    private int cHeight;
    private int cWidth;

    public void setLayout(int width, int height) {
        // The passed width is stored as cHeight and the height as cWidth; draw and the
        // front-camera mirroring in track read them with that swap.
        cWidth = height;
        cHeight = width;
    }

	public float getMultiplier() {
	    return multiplier;
    }

	public Rect draw() {

		if (!trackedObjects.isEmpty()) {
			// A 90 or 270 degree sensor swaps frame width and height when fitting. Example: a
			// 640x480 frame at 90 degrees after setLayout(1080, 1920) gives multiplier =
			// min(1080/640, 1920/480) = 1.6875 and a 810x1080 destination.
			final boolean rotated = sensorOrientation % 180 == 90;
			multiplier = Math.min(
					cHeight / (float) (rotated ? frameWidth : frameHeight),
					cWidth / (float) (rotated ? frameHeight : frameWidth));
			frameToCanvasMatrix =
					ImageUtils.getTransformationMatrix(
							frameWidth,
							frameHeight,
							(int) (multiplier * (rotated ? frameHeight : frameWidth)),
							(int) (multiplier * (rotated ? frameWidth : frameHeight)),
							sensorOrientation,
							false);
			// Stays null without a target, so draw returns null both with nothing tracked and with
			// no target set.
			Rect roi = null;
			if(targetToTrack != null) {
				roi = new Rect((int) (targetToTrack.left * multiplier), (int) (targetToTrack.top * multiplier), (int) (targetToTrack.right * multiplier), (int) (targetToTrack.bottom * multiplier));

			}
			return roi;
		}
		return null;
	}
    private long mLastTime = 0;

	private static class TrackedRecognition {
		RectF location;
		float detectionConfidence;
		int color;
		String title;
	}

	private boolean isInitialized = false;
	private long time = 0;
	public void track(byte[] data,
					  int w,
					  int h,
					  Recognition result,
	                   int rotation,
	                   boolean orientationLocked,
	                   String label) {
        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = currentTime - mLastTime;

        // The first call only records a timestamp; after that, time sums the milliseconds between
        // calls since the last reset.
        if(mLastTime != 0){
            time += elapsedTime;
        }
        mLastTime = currentTime;

		Rect roi = new Rect();
		RectF trackedPos = result.getLocation();//dst
		if(getFrameToCanvasMatrix() == null){
			return;
		}

		getFrameToCanvasMatrix().mapRect(trackedPos);

		// Mirrors the box for the front camera, horizontally across cWidth when orientation is
		// unlocked and vertically across cHeight when locked. Example: with cWidth 1920, left 100
		// and right 300 become left 1620 and right 1820.
		if(frontCamera){
			if(!orientationLocked){
				float temp = trackedPos.right;
				trackedPos.right = cWidth - trackedPos.left;
				trackedPos.left = cWidth - temp;
			}else {
				float temp = trackedPos.bottom;
				trackedPos.bottom = cHeight - trackedPos.top;
				trackedPos.top = cHeight - temp;
			}
		}

		trackedPos.round(roi);
		// Converts canvas coordinates back to frame pixels for ActionTracker.
		roi = new Rect((int)(roi.left/multiplier),(int)(roi.top/multiplier),(int)(roi.right/multiplier),(int)(roi.bottom/multiplier));

		// Inverted flag: 0 when locked, 1 otherwise.
		int locked = orientationLocked ? 0 : 1;
		// Starts with the new roi only on the first call after a reset; later calls ignore roi
		// until the interval expires. With a null mTracker nothing starts or updates.
		if(!isInitialized && mTracker != null){
            trackingProcessing = true;
			mTracker.startTracking(
					data,
					ImageFormat.YUV_420_888,
					w,
					h,
					roi,
					frontCamera ? 1 : 0,
					rotation,
					locked
			);
			isInitialized = true;
		}

		if(isInitialized) {
			mTracker.updateFrameCameraApi1(data,
					ImageFormat.YUV_420_888,
					w,
					h,
					frontCamera ? 1 : 0,
					rotation,
					locked
			);
			// After the interval passes, the next call restarts the tracker from that call's box.
			if (time > getDetectionTimeInterval(result)) {
				trackingProcessing = false;
				isInitialized = false;
				time = 0;
			}
		}

	}

	/**
	 * Restart interval in milliseconds: on A1 and B1 RAM classes, 1000 for a "person" title and
	 * 5000 otherwise; on other classes, 3000 for "person" and 5000 otherwise.
	 */
	private int getDetectionTimeInterval(Recognition result){
		switch (RamClassifier.classify(mContext)){
			case A1:
			case B1:{
				if(result.getTitle().compareTo("person") == 0){
					return 1000; //1s
				} else {
					return 5000; //5s
				}
			}
			default:{
				if(result.getTitle().compareTo("person") == 0){
					return 3000; //3s
				} else {
					return 5000; //5s
				}
			}
		}
	}

	private void processResults(final List<Recognition> results) {


		final List<Pair<Float, Recognition>> rectsToTrack = new LinkedList<Pair<Float, Recognition>>();

		screenRects.clear();
		final Matrix rgbFrameToScreen = new Matrix(getFrameToCanvasMatrix());

		for (final Recognition result : results) {
			if (result.getLocation() == null) {
				continue;
			}
			final RectF detectionFrameRect = new RectF(result.getLocation());

			final RectF detectionScreenRect = new RectF();
			rgbFrameToScreen.mapRect(detectionScreenRect, detectionFrameRect);

			screenRects.add(new Pair<Float, RectF>(result.getConfidence(), detectionScreenRect));

			if (detectionFrameRect.width() < MIN_SIZE || detectionFrameRect.height() < MIN_SIZE) {
				continue;
			}

			rectsToTrack.add(new Pair<Float, Recognition>(result.getConfidence(), result));
		}
		// Replaced on every call, so an empty or all-small result list leaves nothing tracked.
		trackedObjects.clear();
		if (rectsToTrack.isEmpty()) {
			return;
		}

		for (final Pair<Float, Recognition> potential : rectsToTrack) {
			final TrackedRecognition trackedRecognition = new TrackedRecognition();
			trackedRecognition.detectionConfidence = potential.first;
			trackedRecognition.location = new RectF(potential.second.getLocation());
			trackedRecognition.title = potential.second.getTitle();
			trackedRecognition.color = COLORS[0];
			trackedObjects.add(trackedRecognition);
		}
	}

	/**
	 * Returns the proposed target with the highest intersection-over-union with potential, if that
	 * exceeds MAX_OVERLAP. It returns null for a null potential, an empty list or no close
	 * overlap; ties keep the earlier target.
	 */
	public Classifier.Recognition handleDetection(List<Classifier.Recognition> proposedTargets, Classifier.Recognition potential){

		if(potential != null && !proposedTargets.isEmpty()){
			Classifier.Recognition newTarget = null;
			float curMax = 0.0F;
			for (final Classifier.Recognition proposedTarget : proposedTargets){
				final RectF proposedLocation = proposedTarget.getLocation();
				final RectF potentialLocation = potential.getLocation();

				final RectF intersection = new RectF();
				final boolean success = intersection.setIntersect(proposedLocation, potentialLocation);
				final float intArea = intersection.width() * intersection.height();
				final float unionArea =
						proposedLocation.width() * proposedLocation.height()
								+ potentialLocation.width() * potentialLocation.height() - intArea;
				// Example: two 100x100 boxes offset 50 pixels sideways intersect in 5000, union
				// 10000 + 10000 - 5000 = 15000, IoU about 0.33, which passes 0.2.
				final float intOverUnion = intArea / unionArea;

				// Disjoint boxes give success false and are skipped.
				if(success && intOverUnion > MAX_OVERLAP){
					if(intOverUnion > curMax){
						curMax = intOverUnion;
						newTarget = proposedTarget;
					}
				}
			}
			return newTarget;
		}
		return null;
	}


}
