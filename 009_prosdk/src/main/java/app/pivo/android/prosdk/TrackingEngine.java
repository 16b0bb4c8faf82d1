/*
 * Tracks a target across camera frames in one of four modes and reports its box to a listener. A
 * start method first stops any running session and records the frame metadata. It then starts a
 * FrameLoop thread, plus an "inference" handler thread in every mode except action, and either
 * runs face detection on the first frame or builds the action tracker and, for person and horse,
 * loads the detector. submitImage and submitBytes hand frames to the loop, which keeps only the
 * newest one and dispatches it by mode. Person and horse pixels travel through shared buffers
 * guarded by frameBusy.
 */
package app.pivo.android.prosdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import app.pivo.android.prosdk.ObjectDetector.Recognition;
import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.tracking.Tracking;
import app.pivo.android.prosdk.util.ITrackingListener;
import app.pivo.ble.session.TfliteClassifier;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class TrackingEngine implements FrameSubmitter {
    /**
     * Simple class name, used as the log tag.
     */
    public final String tag;

    public Context context;
    /**
     * Default confidence threshold for detections; currentMinScore lowers it for horse tracking.
     */
    public final float minScore = 0.6f;
    public TargetTracker renderer;
    public Thread thread;
    public FrameLoop frameLoop;
    public HandlerThread handlerThread;
    public Handler handler;
    public ObjectDetector detector;
    /**
     * Detection currently being followed in person and horse mode. It is set from the best
     * filtered result, replaced by TargetTracker's match on each frame, and null when no target is
     * held.
     */
    public Recognition lastResult;
    public ActionTracker actionTracker;
    /**
     * Square input side of the detector in pixels. It stays 0 until initModel loads the model, and
     * processFrame sizes its crop bitmap from it.
     */
    public int modelInputSize = 0;
    /**
     * True from the moment a person or horse frame is accepted into the shared buffers until
     * processFrame runs releaseCallback. Frames that arrive in between are dropped, so the buffers
     * are not overwritten while they are being read.
     */
    public boolean frameBusy = false;

    public TrackingEngine() {
        tag = this.getClass().getSimpleName();
    }

    /**
     * Builder whose only setting is the Context that initModel needs to open the model assets.
     */
    public static class EngineBuilder {
        public TrackingEngine engine;
        public EngineBuilder(){
          engine = new TrackingEngine();
        }

        public EngineBuilder withContext(Context context) {
            engine.context = context;
            return this;
        }
        public TrackingEngine build(){
            return engine;
        }
    }


    /**
     * We reuse these to avoid generating garbage during execution.
     */
    public byte[][] yuvBuffers = new byte[3][];
    /**
     * Bytes produced by bytesConverter for the latest accepted frame; processFrame passes them to
     * TargetTracker.trackFrame.
     */
    public byte[] submitData = null;
    /**
     * Installed for each accepted person or horse frame: argbConverter fills argbPixels,
     * bytesConverter fills submitData, and releaseCallback clears frameBusy. They capture that
     * frame's buffers and strides, so the loop thread can run the conversion later.
     */
    public Runnable argbConverter;
    public Runnable bytesConverter;
    public Runnable releaseCallback;
    public int[] argbPixels = null;

    /**
     * True while a posted detection job is pending or running on the handler; processFrame drops
     * new frames until the job clears it.
     */
    public boolean rendering = false;

    /**
     * Copy of the frame at model-input size, drawn through the frame-to-crop transform and read by
     * the detector on the handler thread.
     */
    public Bitmap overlayBitmap = null;
    /**
     * Crop-to-frame mapping that moves detector boxes from model coordinates back to frame
     * coordinates.
     */
    public Matrix inverseMatrix;
    /**
     * Area of the start frame to follow in action mode; it is passed to
     * ActionTracker.startTracking.
     */
    public Rect region;

    public FrameProcessor processor;
    /**
     * Set once a best detection has been chosen, so later frames follow that target instead of
     * picking a new one. It is cleared when the match is lost.
     */
    public boolean resultLocked = false;

    public Tracking tracking = Tracking.NONE;
    /**
     * Face tracking's listener, for the frames after the start frame.
     */
    public ITrackingListener faceListener;
    public FrameMetadata metadata;
    public int frameWidth;
    public int frameHeight;
    public int rotation;
    public boolean frontCamera;
    public boolean orientationLocked;

    /**
     * stateLock serialises stop. renderLock wraps processFrame on the loop thread. trackerLock
     * guards the action tracker, the processor and the action flags, which both attachListener and
     * the loop touch.
     */
    public final Object stateLock = new Object();
    public final Object renderLock = new Object();
    public final Object trackerLock = new Object();

    /**
     * actionActive is set by the action start methods and asks the loop to call startTracking on
     * its next frame. actionInitialized records that this call happened; after that, frames go to
     * the processor.
     */
    public boolean actionActive = false;
    public boolean actionInitialized = false;

    public final void setFrameWidth(int width) {
        frameWidth = width;
    }

    public final void setFrameHeight(int height) {
        frameHeight = height;
    }

    public final void setRotation(int rotate) {
        rotation = rotate;
    }

    public final void setFrontCamera(boolean isFrontCamera) {
        frontCamera = isFrontCamera;
    }

    public final TrackingEngine setOrientationLocked(boolean locked) {
        orientationLocked = locked;
        return this;
    }


    /**
     * Copies size, rotation, camera facing and orientation lock into the engine fields that
     * processFrame and the face branch of the loop read.
     */
    public final void applyMetadata(FrameMetadata frameMetaData) {
        setFrameWidth(frameMetaData.getWidth());
        setFrameHeight(frameMetaData.getHeight());
        setRotation(frameMetaData.getRotation());
        setFrontCamera(frameMetaData.isFrontCamera());
        setOrientationLocked(frameMetaData.isOrientationLocked());
    }

    /**
     * Run by stop after the threads are released, so the next session starts with no region, no
     * busy frame and no pending action start.
     */
    public final void resetState() {
        region = null;
        frameBusy = false;
        actionActive = false;
        actionInitialized = false;
        onReset();
    }

    /**
     * Empty hook, called on reset and when a listener is attached.
     */
    public final void onReset() {
    }

    /**
     * ML Kit face client shared by every detectFaces call. It runs in accurate mode with no
     * landmarks, contours or classification, finds faces at least 0.35 the size of the image, and
     * has tracking IDs enabled.
     */
    public FaceDetector faceDetector = FaceDetection.getClient(
            new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .setMinFaceSize(0.35f)
                    .enableTracking()
                    .build());

    /**
     * Precondition: metadata must already be set, because the new processor reads its orientation
     * lock. A null listener leaves the current tracker and processor in place. The start methods
     * call this before initModel, so the new TargetTracker is built around this ActionTracker.
     */
    public final void attachListener(ITrackingListener listener) {
        if (listener != null) {
            // Replace the frame processor with one bound to the new tracker.
            synchronized (trackerLock) {
                onReset();
                this.actionTracker = new ActionTracker(listener);
                // Releases the old processor before it is replaced. actionInitialized is reset so
                // the frame loop runs startTracking again.
                if (processor != null) {
                    processor.reset();
                }

                actionInitialized = false;
                // The processor's flag is 1 when orientation is unlocked and 0 when it is locked.
                processor =
                        new ActionFrameProcessor(actionTracker, !metadata.isOrientationLocked() ? 1 : 0);
            }
        }
    }

    /**
     * rotation is a Surface rotation index (0 to 3); the caller gives ML Kit the image with that
     * rotation times 90 degrees. A media image is closed once detection completes, whether it
     * succeeds or fails.
     */
    public final void detectFaces(InputImage inputImage, int rotation, ITrackingListener listener) {
        long start = System.currentTimeMillis();

        faceDetector.process(inputImage)
                .addOnSuccessListener(faces -> {
                    // When no face is found, nothing is reported, so the listener keeps its last
                    // position.
                    if (faces.isEmpty()) return;
                    Face extractedFace = null;
                    // Keeps the widest box; because of >=, a later face of equal width replaces an
                    // earlier one.
                    for (Face face : faces) {
                        if (extractedFace == null) {
                            extractedFace = face;
                        } else if (face.getBoundingBox().width() >= extractedFace.getBoundingBox().width()) {
                            extractedFace = face;
                        }
                    }

                    Rect bounds = extractedFace.getBoundingBox();
                    int width = bounds.width();
                    int height = bounds.height();
                    int faceLeft = 0;
                    int faceTop = 0;
                    int boundaryWidth = 0;
                    int boundaryHeight = 0;

                    // The boundary is reported in the metadata's own width and height, while
                    // faceLeft and faceTop are remapped per rotation below.
                    boundaryWidth = metadata.getWidth();
                    boundaryHeight = metadata.getHeight();

                    // Each branch remaps the box corner for the display orientation, and the front
                    // camera flips one axis. Example: ROTATION_270, back camera, metadata 640x480,
                    // box right 400 and bottom 300 give faceLeft = 640 - 400 = 240 and faceTop =
                    // 480 - 300 = 180. A rotation outside 0 to 3 leaves both at 0.
                    if (rotation == Surface.ROTATION_270) {
                        faceLeft = metadata.getWidth() - bounds.right;
                        if (metadata.isFrontCamera()) {
                            faceTop = bounds.top;
                        } else {
                            faceTop = metadata.getHeight() - bounds.bottom;

                        }
                    } else if (rotation == Surface.ROTATION_0) {
                        faceLeft = metadata.getHeight() - bounds.bottom;
                        if (metadata.isFrontCamera()) {
                            faceTop = metadata.getWidth() - bounds.right;

                        } else {
                            faceTop = bounds.left;


                        }
                    } else if (rotation == Surface.ROTATION_180) {
                        faceLeft = bounds.top;
                        if (metadata.isFrontCamera()) {
                            faceTop = bounds.left;
                        } else {
                            faceTop = metadata.getHeight() - bounds.right;

                        }
                    } else if (rotation == Surface.ROTATION_90) {
                        faceLeft = bounds.left;
                        if (metadata.isFrontCamera()) {
                            faceTop = metadata.getHeight() - bounds.bottom;

                        } else {
                            faceTop = bounds.top;

                        }
                    }

                    // width and height are the box's size as detected, not swapped for rotation.
                    listener.onTracking(faceLeft, faceTop, width, height, boundaryWidth, boundaryHeight);

                }).addOnFailureListener(e -> {
                    // On failure the listener gets an all-zero box, boundary included.
                    listener.onTracking(0, 0, 0, 0, 0, 0);
                    e.printStackTrace();
                })
                .addOnCompleteListener(_p -> {
                    // Runs after success or failure. Images built from byte arrays have no media
                    // image, so nothing is closed for them.
                    if (inputImage.getMediaImage() != null) inputImage.getMediaImage().close();
                });
    }

    /**
     * Builds the TargetTracker around the current actionTracker, then loads the detector from the
     * app assets with a 300-pixel input. On IOException the stack trace is printed and detector
     * keeps its previous value. modelInputSize also keeps its old value, because it is assigned
     * only after a successful load.
     */
    public final void initModel() {
        renderer = new TargetTracker(context, actionTracker);
        renderer.setFrontCamera(frontCamera);

        try {
            detector = TfliteClassifier.create(context.getAssets(), "detect.tflite",
                    "file:///android_asset/labelmap.txt", 300, true);

            modelInputSize = 300;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the field once, so a concurrent reassignment cannot null it between the check and the
     * call.
     */
    public final void runReleaseCallback() {
        Runnable runnable = releaseCallback;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Runs the converter installed by the last accepted frame. argbConverter is null until a
     * person or horse frame has been accepted.
     */
    public final int[] fetchArgbPixels() {
        argbConverter.run();
        return argbPixels;
    }

    /**
     * Like fetchArgbPixels, this depends on bytesConverter having been installed by an accepted
     * frame.
     */
    public final byte[] fetchYuvBytes() {
        bytesConverter.run();
        return submitData;
    }

    /**
     * Optimized copy that avoids buffer re-allocation
     */
    public final void copyPlanes(final Image.Plane[] _planes,
                                   byte[][] yuvBytes) {


        // Each plane's array is allocated once, from that plane's buffer capacity, and reused
        // afterwards. get reads from the buffer's current position and advances it.
        for (int planeIndex = 0; planeIndex < _planes.length; planeIndex++) {
            final ByteBuffer buffer = _planes[planeIndex].getBuffer();
            if (yuvBytes[planeIndex] == null) {
                yuvBytes[planeIndex] = new byte[buffer.capacity()];
            }
            buffer.get(yuvBytes[planeIndex]);
        }

    }

    /**
     * Returns the Y plane's remaining bytes followed by plane 2's remaining bytes in a single
     * array. It returns null when the image is null, has fewer than three planes, lacks plane 0 or
     * 2, or throws IllegalStateException. FrameLoop.submitFrame ignores a null result.
     */
    public static byte[] extractNv21(final Image image) {
        if (null == image) {
            return null;
        }
        try {
            if (null == image.getPlanes() || image.getPlanes().length == 0 ||
                    image.getPlanes().length < 3 ||
                    null == image.getPlanes()[0] ||
                    null == image.getPlanes()[2]) {
                return null;
            }
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();

            int ySize = yBuffer.remaining();
            int vuSize = vuBuffer.remaining();

            byte[] nv21 = new byte[ySize + vuSize];
            yBuffer.get(nv21, 0, ySize);
            vuBuffer.get(nv21, ySize, vuSize);
            return nv21;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Horse detections pass at 0.39 and all others at 0.6.
     */
    public final float currentMinScore() {
        return tracking == Tracking.HORSE ? 0.39f : minScore;
    }

    /**
     * Returns the highest-confidence result, the first one on a tie, or null for an empty list.
     * Float.MIN_VALUE is the smallest positive float, so a zero-confidence result is never chosen.
     * The caller passes only results already filtered to the threshold.
     */
    public final Recognition pickBestDetection(List<Recognition> results) {
        Recognition best = null;
        float maxConfidence = Float.MIN_VALUE;
        for (Recognition rc : results) {
            if (rc.getConfidence() > maxConfidence) {
                maxConfidence = rc.getConfidence();
                best = rc;
            }
        }
        return best;
    }

    /**
     * Drops the runnable when no handler exists, as in action mode or after release.
     */
    public final synchronized void postToHandler(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Label that detector titles are compared with; action and NONE fall through to "person".
     */
    public final String trackingName() {
        return tracking == Tracking.HORSE ? "horse"
                : tracking == Tracking.FACE ? "face" : "person";
    }

    /**
     * Runs on the FrameLoop thread under renderLock. It builds the frame-to-crop transform and
     * converts the latest accepted frame to ARGB. It then clears frameBusy, draws a scaled copy
     * for the detector, and posts detection and tracking to the handler thread. Example: with
     * modelInputSize 300 and rotation 1, a 1280x720 frame is mapped with a 90-degree orientation
     * into a 300x300 crop.
     */
    public final void processFrame() {
        Bitmap rgbBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        overlayBitmap = Bitmap.createBitmap(
                modelInputSize, modelInputSize, Bitmap.Config.ARGB_8888);
        int cropSize = modelInputSize;

        int previewWidth = frameWidth;
        int previewHeight = frameHeight;
        int sensorOrientation = rotation * 90;
        Matrix frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                        previewWidth, previewHeight,
                        cropSize, cropSize,
                        sensorOrientation, false);

        inverseMatrix = new Matrix();
        frameToCropTransform.invert(inverseMatrix);

        // Orientation given to the renderer: rotation*90 when unlocked, always 90 when locked. For
        // example, rotation 3 gives 270 unlocked and 90 locked.
        int calculatedRotation = !metadata.isOrientationLocked() ? rotation * 90 : 90;
        renderer.setPreviewSize(frameWidth, frameHeight, calculatedRotation);
        // Fetched before the rendering check, so the posted job uses this frame's bytes.
        byte[] submitFrame = fetchYuvBytes();
        // A previous detection job is still running: drop this frame, but release frameBusy so the
        // next frame can be accepted.
        if (rendering) {
            runReleaseCallback();
            return;
        }

        rendering = true;
        int[] rgbBytes = fetchArgbPixels();
        rgbBitmap.setPixels(rgbBytes, 0, frameWidth, 0, 0, frameWidth, frameHeight);

        // The pixels are now held in rgbBitmap, so the shared buffers may be overwritten by the
        // next frame.
        runReleaseCallback();
        final Canvas canvas = new Canvas(overlayBitmap);


        canvas.drawBitmap(rgbBitmap, frameToCropTransform, null);

        postToHandler(() -> {

            // While TargetTracker reports that it is tracking, the detector is skipped and the
            // last result is tracked directly.
            if (!renderer.getTracking()) {
                final List<Recognition> rs = detector.recognizeImage(overlayBitmap);

                // Filter out tracking results that do not reach a certain threshold.
                List<Recognition> percievedRs = new LinkedList<>();
                for (Recognition rc : rs) {
                    RectF location = rc.getLocation();
                    if (location != null && rc.getConfidence() >= currentMinScore() &&
                            rc.getTitle().compareTo(trackingName()) == 0) {
                        // Maps the box in place from crop coordinates to frame coordinates before
                        // it is kept.
                        inverseMatrix.mapRect(location);
                        rc.setLocation(location);
                        percievedRs.add(rc);
                    }
                }

                // Pick the highest-scoring result as the initial target.
                if (!percievedRs.isEmpty() && !resultLocked) {
                    lastResult = pickBestDetection(percievedRs);
                    resultLocked = true;
                }

                // Keep matching the current target against the new results.
                if (lastResult != null || resultLocked) {
                    renderer.updateResults(percievedRs);
                    lastResult = renderer.findBestMatch(percievedRs, lastResult);
                }
            }

            // Render detection result
            if (lastResult != null) {
                renderer.trackFrame(submitFrame, frameWidth, frameHeight,
                        lastResult, rotation, metadata.isOrientationLocked(), trackingName());
            } else {
                // With no target, unlock so the next detection chooses a fresh best result.
                resultLocked = false;
            }

            TargetTracker renderer = getRenderer();
            renderer.computeScaledBounds();
            // Cleared last, which lets processFrame accept the next frame.
            rendering = false;
        });
    }

    /**
     * Sets tracking to NONE first, then stops the loop thread and waits up to one second for it.
     * It then quits the handler thread after its due messages and joins it. If that join is
     * interrupted, handlerThread and handler stay set.
     */
    public final void releaseResources() {
        tracking = Tracking.NONE;
        if (frameLoop != null) {
            frameLoop.setRunning(false);
            frameLoop.joinThread();
        }
        try {
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread.join();
                handlerThread = null;
                handler = null;
            }
        } catch (InterruptedException e) {
            Log.d(tag, "Frame processing thread interrupted on release.");
        }
        thread = null;
    }

    public class FrameLoop implements Runnable {
        /**
         * Waits at most 1000 ms for the loop thread; the assertion checks that it terminated only
         * when assertions are enabled.
         */
        public void joinThread() {
            try {
                thread.join(1000);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            assert thread.getState() == Thread.State.TERMINATED;
        }

        public final Object lock = new Object();
        public boolean running = true;
        /**
         * One-slot mailbox holding the newest frame not yet taken; it is read and written only
         * under lock, like running.
         */
        public byte[] pendingFrame;

        public void setRunning(boolean running) {
            synchronized (lock) {
                this.running = running;
                // Waking the loop lets a false value end it even when no frame is pending.
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] frame;
                synchronized (lock) {
                    // Sleeps until a frame arrives or running turns false; an interruption ends
                    // the loop.
                    while (running && pendingFrame == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.e(tag, "Frame processing loop terminated.", e);
                            return;
                        }
                    }

                    // Stopping takes priority over a pending frame, which is discarded.
                    if (!running) {
                        return;
                    }

                    // The frame is taken and the slot emptied inside the lock, so processing runs
                    // without holding it and new frames can arrive meanwhile.
                    frame = pendingFrame;
                    pendingFrame = null;
                }

                try {
                    if (tracking == Tracking.ACTION) {
                        Log.d(tag, "tracking == Tracking.ACTION");

                        synchronized (trackerLock) {
                            // startTracking runs once per start, on the first frame after
                            // startAction*. After that, every frame goes to the processor.
                            if (actionActive && !actionInitialized) {
                                if (actionTracker != null) {
                                    actionTracker.startTracking(
                                            frame,
                                            ImageFormat.YUV_420_888,
                                            metadata.getWidth(),
                                            metadata.getHeight(),
                                            region,
                                            metadata.isFrontCamera() ? 1 : 0,
                                            metadata.getRotation(),
                                            !metadata.isOrientationLocked() ? 1 : 0);
                                    // This branch is entered only when actionActive is true, so
                                    // the toggle sets it false; together with actionInitialized it
                                    // keeps startTracking from running again.
                                    actionActive = !actionActive;
                                    actionInitialized = true;
                                }
                            }

                            if (actionInitialized) {
                                Log.d(tag, "initialized");
                                // The start frame also reaches onFrame, right after startTracking.
                                processor.onFrame(frame, metadata, null);
                            }

                        }
                    } else if (tracking == Tracking.PERSON || tracking == Tracking.HORSE) {
                        // In these modes the frame is an empty wake-up array; processFrame reads
                        // the real pixels through the converters.
                        synchronized (renderLock) {
                            processFrame();
                        }
                    } else if (tracking == Tracking.FACE) {
                        // Uses the size and rotation set at start, because the submit methods
                        // apply metadata only in person and horse modes.
                        detectFaces(InputImage.fromByteArray(frame, frameWidth, frameHeight,
                                rotation * 90, ImageFormat.NV21), rotation, faceListener);
                    }
                } catch (final Throwable t) {
                    // An error in one frame is logged and the loop goes on with the next frame.
                    Log.e(tag, "Exception thrown from receiver.", t);
                }
            }
        }

        /**
         * Null frames are ignored. A newer frame replaces one not yet taken, so at most one frame
         * waits and slow processing drops old frames instead of queueing them.
         */
        public final void submitFrame(byte[] data) {
            if (data == null) return;

            synchronized (lock) {
                if (pendingFrame != null) {
                    pendingFrame = null;
                }
                pendingFrame = data;
                lock.notifyAll();
            }
        }

    }

    @Override
    public synchronized void startFaceTracking(FrameMetadata frameMetaData,
                                               Image image, ITrackingListener listener) {
        // Ends any session, starts the handler and loop threads, then detects on the start image,
        // which detectFaces closes when done; later frames report to faceListener.
        stop();
        tracking = Tracking.FACE;
        metadata = frameMetaData;

        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        // Apply frame parametrics.
        applyMetadata(frameMetaData);

        // Make face detection.
        faceListener = listener;
        detectFaces(InputImage.fromMediaImage(image, frameMetaData.getRotation() * 90), frameMetaData.getRotation(), listener);
    }

    @Override
    public synchronized void startPersonTracking(FrameMetadata frameMetaData,
                                                 Image image, ITrackingListener listener) {
        // Order matters here: metadata is set before attachListener reads it, and attachListener
        // runs before initModel so the new renderer gets the new ActionTracker. The start image is
        // closed without being analysed.
        stop();
        tracking = Tracking.PERSON;
        metadata = frameMetaData;

        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        // Apply frame parametrics.
        applyMetadata(frameMetaData);

        attachListener(listener);

        initModel();
        image.close();
    }

    @Override
    public synchronized void startHorseTracking(FrameMetadata frameMetaData,
                                                Image image, ITrackingListener listener) {
        // Same sequence as person tracking; the HORSE mode lowers the score threshold and changes
        // the label that is matched.
        stop();
        tracking = Tracking.HORSE;
        metadata = frameMetaData;

        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        // Apply frame parametrics.
        applyMetadata(frameMetaData);

        attachListener(listener);

        initModel();
        image.close();
    }

    @Override
    public void startActionTracking(FrameMetadata frameMetaData, Rect region_, Image image, ITrackingListener listener) {
        // No handler thread is started and applyMetadata is not called; the action path reads
        // sizes from metadata directly. The start image is closed unused, so startTracking runs on
        // the first frame submitted afterwards.
        stop();
        tracking = Tracking.ACTION;
        metadata = frameMetaData;
        region = region_;
        actionActive = true;
        actionInitialized = false;

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        attachListener(listener);
        image.close();
    }

    @Override
    public void startActionTrackingFromBytes(FrameMetadata frameMetaData, Rect region, byte[] bytes, ITrackingListener listener) {
        // The start bytes are not used; startTracking waits for the first submitted frame.
        stop();
        tracking = Tracking.ACTION;
        metadata = frameMetaData;
        this.region = region;
        actionActive = true;
        actionInitialized = false;

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        attachListener(listener);
    }

    @Override
    public synchronized void startPersonTrackingFromBytes(FrameMetadata frameMetaData,
                                                          byte[] data, ITrackingListener listener) {
        // Sets up the person session only; the start bytes are not analysed.
        stop();
        tracking = Tracking.PERSON;
        metadata = frameMetaData;

        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        // Apply frame parametrics.
        applyMetadata(frameMetaData);

        attachListener(listener);
        initModel();
    }

    @Override
    public synchronized void startFaceTrackingFromBytes(FrameMetadata frameMetaData,
                                                        byte[] data, ITrackingListener listener) {
        stop();
        tracking = Tracking.FACE;
        metadata = frameMetaData;

        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        // NV21 input built from the start bytes with the metadata's size and rotation*90 degrees.
        InputImage inputImage = InputImage.fromByteArray(data,
                frameMetaData.getWidth(), frameMetaData.getHeight(),
                frameMetaData.getRotation() * 90,
                ImageFormat.NV21);

        // Apply frame parametrics.
        applyMetadata(frameMetaData);

        // Make face detection.
        faceListener = listener;
        detectFaces(inputImage, frameMetaData.getRotation(), listener);
    }

    @Override
    public void startHorseTrackingFromBytes(FrameMetadata frameMetaData, byte[] data, ITrackingListener listener) {
        // Same setup as startHorseTracking; the start bytes are not analysed.
        stop();
        tracking = Tracking.HORSE;
        metadata = frameMetaData;

        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        frameLoop = new FrameLoop();
        thread = new Thread(frameLoop);
        frameLoop.setRunning(true);
        thread.start();

        // Apply frame parametrics.
        applyMetadata(frameMetaData);

        attachListener(listener);
        initModel();
    }

    @Override
    public void submitImage(Image image, FrameMetadata frameMetaData) {
        // In person and horse mode, the planes are copied into yuvBuffers and converters are
        // installed, then the loop is woken. Other modes send the extracted bytes. The image is
        // closed on every path.
        if (tracking == Tracking.PERSON || tracking == Tracking.HORSE) {
            // Apply frame parametrics.
            applyMetadata(frameMetaData);
            metadata = frameMetaData;

            // Sized from the frame's dimensions, and sized again when they change.
            if (argbPixels == null || argbPixels.length != frameWidth * frameHeight) {
                argbPixels = new int[frameWidth * frameHeight];
            }

            // The previous frame still occupies the shared buffers, so this one is closed and
            // dropped without waking the loop.
            if (frameBusy) {
                image.close();
                return;
            }

            if (renderer != null) {
                renderer.setViewSize(frameMetaData.getWidth(), frameMetaData.getHeight());
            }

            frameBusy = true;
            Image.Plane[] planes = image.getPlanes();
            // The copy happens before image.close at the end, while the planes are still valid.
            copyPlanes(planes, yuvBuffers);
            // Strides are captured as final locals, so the converter uses this frame's layout.
            final int yRowStride = planes[0].getRowStride();
            final int uvRowStride = planes[1].getRowStride();
            final int uvPixelStride = planes[1].getPixelStride();

            argbConverter = () -> ImageUtils.convertYuv420ToArgb(
                    yuvBuffers[0],
                    yuvBuffers[1],
                    yuvBuffers[2],
                    frameWidth,
                    frameHeight,
                    yRowStride,
                    uvRowStride,
                    uvPixelStride,
                    argbPixels);

            bytesConverter = () -> submitData =
                    ImageUtils.concatBytes(yuvBuffers[0], yuvBuffers[2]);

            releaseCallback = () -> frameBusy = false;
        }

        if (tracking != Tracking.NONE && frameLoop != null) {
            if (tracking == Tracking.PERSON || tracking == Tracking.HORSE) {
                // An empty but non-null array, because submitFrame ignores null and processFrame
                // takes its pixels from the converters.
                frameLoop.submitFrame(new byte[]{});
            } else {
                byte[] frame = extractNv21(image);
                frameLoop.submitFrame(frame);
            }
        }
        image.close();
    }

    @Override
    public void submitBytes(byte[] frameBytes, FrameMetadata frameMetaData) {
        // Same flow as submitImage, but the converters keep frameBytes by reference and read it
        // later on the loop thread. While busy, the frame is not sent to the loop.
        if (tracking == Tracking.PERSON || tracking == Tracking.HORSE) {
            // Apply frame parametrics.
            applyMetadata(frameMetaData);
            metadata = frameMetaData;

            if (argbPixels == null || argbPixels.length != frameWidth * frameHeight) {
                argbPixels = new int[frameWidth * frameHeight];
            }

            if (frameBusy) {
                return;
            }

            if (renderer != null) {
                renderer.setViewSize(frameMetaData.getWidth(), frameMetaData.getHeight());
            }

            frameBusy = true;

            argbConverter = () -> ImageUtils.convertNv21ToArgb(
                    frameBytes,
                    frameWidth,
                    frameHeight,
                    argbPixels);

            bytesConverter = () -> submitData = frameBytes;

            releaseCallback = () -> frameBusy = false;
        }

        if (tracking != Tracking.NONE && frameLoop != null) {
            // In face and action modes the bytes are passed on as they are.
            frameLoop.submitFrame(frameBytes);
        }
    }

    @Override
    public void stop() {
        // Releasing the threads before resetting the flags keeps the loop from seeing cleared
        // state mid-frame.
        synchronized (stateLock) {
            releaseResources();
            resetState();
        }
    }

    public TargetTracker getRenderer() {
        return renderer;
    }
}
