/*
 * Coordinates camera-frame tracking in two families of modes: region-of-interest action tracking,
 * and detector-driven tracking of a person, face, dog or horse. Every start method first stops any
 * running session, then sets the mode and starts a worker thread (FrameProcessingRunnable).
 * Detector modes also get an "inference" HandlerThread, and each start method wires up the action
 * tracker and, in detector modes, the detection manager. Callers then push frames through
 * update(). The worker takes the latest frame. For ACTION it feeds the action tracker; for
 * detector modes it builds an NV21 frame and posts it to the detection manager. The manager's
 * single-target callback maps the box to screen space and drives MultiBoxTracker. The mode, frame
 * metadata and frame buffers are fields shared by the caller thread, the worker and the handler
 * thread.
 */
package app.pivo.android.plussdk;

import android.annotation.SuppressLint;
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
import android.util.Size;

import androidx.annotation.NonNull;

import app.pivo.android.plussdk.tracking.FrameMetadata;
import app.pivo.android.plussdk.tracking.GraphicOverlay;
import app.pivo.android.plussdk.util.ITrackingListener;
import app.pivo.android.prosdk.ActionTracker;
import app.pivo.android.prosdk.ImageUtils;
import app.pivo.android.prosdk.ObjectDetector;
import app.pivo.android.prosdk.tracking.Tracking;
import app.pivo.android.targetdetectionsdk.detectionresult.FailureCallback;
import app.pivo.android.targetdetectionsdk.detectionresult.SingleTargetCallback;
import app.pivo.android.targetdetectionsdk.frame.FrameContainer;
import app.pivo.android.targetdetectionsdk.frame.NV21ByteArrayContainer;
import app.pivo.android.targetdetectionsdk.processors.DetectionManager;
import app.pivo.android.targetdetectionsdk.processors.tflite.detector.TFDetectorOld;
import app.pivo.android.targetdetectionsdk.target.DetectionTarget;
import app.pivo.android.targetdetectionsdk.target.TargetType;
import app.pivo.ble.session.TfliteClassifier;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds one tracking session at a time; starting a new mode tears the previous one down through
 * stopTracking before any field is replaced.
 */
class FrameProcessingTask implements IFrameProcessingTask {
    private final String TAG = getClass().getSimpleName();
    /**
     * Created on the first getInstance call; objects made through Builder are separate from this
     * shared instance.
     */
    private static FrameProcessingTask instance;
    private Context mContext;
    private Thread processingThread;
    private FrameProcessingRunnable processingRunnable;

    private FrameProcessingTask() { }

    /**
     * Each Builder owns a fresh FrameProcessingTask and build returns that same object; it is
     * never stored in the static instance.
     */
    static class Builder {

        FrameProcessingTask instance = new FrameProcessingTask();

        Builder setContext(Context context) {
            instance.mContext = context;
            return this;
        }

        FrameProcessingTask build() {
            return instance;
        }
    }

    /**
     * Lazily creates the shared instance on first call and returns the same object afterwards.
     */
    public static FrameProcessingTask getInstance() {
        if (instance == null) {
            instance = new FrameProcessingTask();
        }
        return instance;
    }

    public FrameProcessingTask setContext(Context context) {
        this.mContext = context;
        return this;
    }

    private void setWidth(int width) {
        this.width = width;
    }
    private void setHeight(int height) {
        this.height = height;
    }
    private void setRotation(int rotation) {
        this.rotation = rotation;
    }
    private void setFrontCamera(boolean isFrontCamera) {
        this.frontCamera = isFrontCamera;
    }
    private FrameProcessingTask setOrientationLocked(boolean locked) {
        this.orientationLocked = locked;
        return this;
    }

    public FrameProcessingTask setTrackingLayout(GraphicOverlay trackingLayout) {
        this.mTrackingLayout = trackingLayout;
        return  this;
    }

    /**
     * Copies size, rotation, camera facing and orientation lock into the plain fields that
     * processNV21Image, processImage and singleTargetCallback read on other threads.
     */
    private void updateFrameMetaData(FrameMetadata metadata) {
        setWidth(metadata.getWidth());
        setHeight(metadata.getHeight());
        setRotation(metadata.getRotation());
        setFrontCamera(metadata.isFrontCamera());
        setOrientationLocked(metadata.isOrientationLocked());
    }

    /**
     * The handler thread is started before the worker so detector work has a queue.
     * initActionProcessor runs before initProcessor because the new MultiBoxTracker is built with
     * the actionTracker it creates. updateFrameMetaData also runs before initProcessor, so the
     * tracker picks up the current frontCamera flag. The image itself is never read here; it is
     * only closed.
     */
    @Override
    public synchronized void startPersonTracking(FrameMetadata frameMetadata,
                                                 Image image,
                                                 ITrackingListener trackingListener) {

        stopTracking();

        tracking = Tracking.PERSON;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        updateFrameMetaData(frameMetadata);

        initActionProcessor(trackingListener);
        initProcessor(TargetType.BODY);
        image.close();
    }

    /**
     * Same sequence as startPersonTracking, with the FACE mode and TargetType.FACE given to the
     * detection manager.
     */
    @Override
    public synchronized void startFaceTracking(FrameMetadata frameMetadata,
                                               Image image,
                                               ITrackingListener trackingListener) {
        stopTracking();

        tracking = Tracking.FACE;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        updateFrameMetaData(frameMetadata);

        initActionProcessor(trackingListener);
        initProcessor(TargetType.FACE);
        image.close();
    }

    /**
     * Same sequence as startPersonTracking, with the DOG mode and TargetType.DOG.
     */
    @Override
    public synchronized void startDogTracking(FrameMetadata frameMetadata,
                                              Image image,
                                              ITrackingListener trackingListener) {
        stopTracking();

        tracking = Tracking.DOG;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        updateFrameMetaData(frameMetadata);

        initActionProcessor(trackingListener);
        initProcessor(TargetType.DOG);
        image.close();
    }

    /**
     * Same sequence as startPersonTracking, with the HORSE mode and TargetType.HORSE.
     */
    @Override
    public synchronized void startHorseTracking(FrameMetadata frameMetadata,
                                                Image image,
                                                ITrackingListener trackingListener) {
        stopTracking();

        tracking = Tracking.HORSE;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        updateFrameMetaData(frameMetadata);

        initActionProcessor(trackingListener);
        initProcessor(TargetType.HORSE);
        image.close();
    }

    /**
     * Action mode starts no handler thread or detector. The ACTION branch of the worker reads
     * sizes from frameMetadata directly, so the width and height fields are not refreshed here.
     * Setting isObjSelected true and isInitialized false makes the worker call
     * actionTracker.startTracking with objROI on the first frame it receives.
     */
    @Override
    public void startActionTracking(FrameMetadata frameMetadata,
                                    Rect roi,
                                    Image image,
                                    ITrackingListener trackingListener) {
        stopTracking();

        tracking = Tracking.ACTION;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        objROI = roi;
        isObjSelected = true;
        isInitialized = false;
        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();
        initActionProcessor(trackingListener);
        image.close();
    }

    /**
     * Same as the Image variant, but nothing is closed and the array is not used; the first frame
     * the worker sees comes from update().
     */
    @Override
    public void startActionTracking(FrameMetadata frameMetadata,
                                    Rect roi,
                                    byte[] image,
                                    ITrackingListener trackingListener) {
        stopTracking();

        tracking = Tracking.ACTION;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        objROI = roi;
        isObjSelected = true;
        isInitialized = false;
        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();
        initActionProcessor(trackingListener);
    }

    /**
     * Byte-array twin of the Image-based startPersonTracking; the frame argument is not read and
     * frames arrive later through update(byte[], ...).
     */
    @Override
    public synchronized void startPersonTracking(FrameMetadata frameMetadata,
                                    byte[] image,
                                    ITrackingListener trackingListener) {

        stopTracking();

        tracking = Tracking.PERSON;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        updateFrameMetaData(frameMetadata);

        initActionProcessor(trackingListener);
        initProcessor(TargetType.BODY);
    }

    /**
     * Byte-array twin of startFaceTracking; the frame argument is not read.
     */
    @Override
    public synchronized void startFaceTracking(FrameMetadata frameMetadata, byte[] image, ITrackingListener trackingListener) {
        stopTracking();

        tracking = Tracking.FACE;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        updateFrameMetaData(frameMetadata);

        initActionProcessor(trackingListener);
        initProcessor(TargetType.FACE);
    }

    /**
     * Byte-array twin of startDogTracking; the frame argument is not read.
     */
    @Override
    public synchronized void startDogTracking(FrameMetadata frameMetadata, byte[] image, ITrackingListener trackingListener) {
        stopTracking();

        tracking = Tracking.DOG;
        this.frameMetadata = frameMetadata;
        frameSize = new Size(frameMetadata.getWidth(), frameMetadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        updateFrameMetaData(frameMetadata);

        initActionProcessor(trackingListener);
        initProcessor(TargetType.DOG);
    }

    /**
     * Byte-array twin of startHorseTracking; the frame argument is not read.
     */
    @Override
    public void startHorseTracking(FrameMetadata metadata, byte[] image, ITrackingListener listener) {
        stopTracking();

        tracking = Tracking.HORSE;
        this.frameMetadata = metadata;
        frameSize = new Size(metadata.getWidth(), metadata.getHeight());
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();

        // The field was assigned from metadata just above, so this reads the same metadata object.
        updateFrameMetaData(frameMetadata);

        initActionProcessor(listener);
        initProcessor(TargetType.HORSE);
    }

    /**
     * In detector modes this copies the planes into yuvBytes and stores lazy converters; the
     * worker later runs them inside processNV21Image. While a frame is still pending,
     * isProcessingFrame makes later frames get dropped. In action mode the planes are copied
     * straight into one byte array for the worker.
     */
    @Override
    public void update(Image image, FrameMetadata metadata) {
        if (tracking == Tracking.PERSON || tracking == Tracking.HORSE || tracking == Tracking.FACE || tracking == Tracking.DOG) {
            updateFrameMetaData(metadata);

            frameMetadata = metadata;
            // Allocated from the frame's size and reused for later frames of the same size.
            if (rgbBytes == null || rgbBytes.length != width * height) {
                // For a 1280x720 frame this holds 921600 ints; a frame of the same size keeps the
                // existing array.
                rgbBytes = new int[width * height];
            }
            // A frame arriving before the worker has taken the previous one is discarded, but the
            // Image is still closed so it is released.
            if (isProcessingFrame) {
                image.close();
                return;
            }
            if (mPersonTracker != null) {
                mPersonTracker.setLayout(metadata.getWidth(), metadata.getHeight());
            }
            isProcessingFrame = true;

            final Image.Plane[] planes = image.getPlanes();
            // Copies every plane into yuvBytes now, because the Image is closed at the end of this
            // method, before any converter runs.
            fillBytes(planes, yuvBytes);
            // Strides are captured as locals for the same reason: the converter lambda runs after
            // the Image is closed.
            final int yRowStride = planes[0].getRowStride();
            final int uvRowStride = planes[1].getRowStride();
            final int uvPixelStride = planes[1].getPixelStride();
            imageConverterRunnable =
                    () ->
                            ImageUtils.convertYuv420ToArgb(
                                    yuvBytes[0],
                                    yuvBytes[1],
                                    yuvBytes[2],
                                    width,
                                    height,
                                    yRowStride,
                                    uvRowStride,
                                    uvPixelStride,
                                    rgbBytes);

            // Builds the frame from plane 0 followed by plane 2 when getNV21 runs; each run
            // creates a new array, so later refills of yuvBytes do not change a frame already
            // taken.
            n21ConverterRunnable = () -> nv21Data =
                    ImageUtils.concatBytes(yuvBytes[0], yuvBytes[2]);
            // Clearing isProcessingFrame here lets the next update copy a new frame;
            // processNV21Image runs this once it has taken its NV21 bytes.
            postInferenceRunnable =
                    () -> {
                        isProcessingFrame = false;
                    };
        }
        if (tracking != Tracking.NONE && processingRunnable != null) {
            if (tracking == Tracking.PERSON || tracking == Tracking.HORSE || tracking == Tracking.FACE || tracking == Tracking.DOG) {
                // An empty, non-null array only wakes the worker, since setNextFrame ignores null.
                // Detector modes read their pixels from nv21Data, not from this argument.
                processingRunnable.setNextFrame(new byte[0]);
            } else {
                // convertYUV420888ToNV21 returns null if the planes can't be read, and
                // setNextFrame then skips this frame.
                processingRunnable.setNextFrame(convertYUV420888ToNV21(image));
            }
        }
        // Closed only after every plane buffer has been copied out.
        image.close();
    }

    @Override
    public void update(byte[] data, FrameMetadata metadata) {
        // The byte path has no copy step of its own; the caller's array is handed to the worker as
        // is, and the detector modes read it as their NV21 frame.
        if (tracking == Tracking.PERSON || tracking == Tracking.HORSE || tracking == Tracking.FACE || tracking == Tracking.DOG) {
            // Detector modes get no isProcessingFrame gate on this path; each call replaces the
            // converter, so the worker reads whichever array was stored last.
            n21ConverterRunnable = () -> nv21Data = data;
            if (mPersonTracker != null) {
                mPersonTracker.setLayout(metadata.getWidth(), metadata.getHeight());
            }
        }
        if (tracking != Tracking.NONE && processingRunnable != null) {
            // In ACTION mode this array is the frame the worker processes; in detector modes the
            // worker ignores it and calls getNV21.
            processingRunnable.setNextFrame(data);
        }
    }

    /**
     * processorLock is used only here, so it just keeps two stop calls from interleaving their
     * teardown.
     */
    @Override
    public void stopTracking() {
        synchronized (processorLock) {
            stopThread();
            resetActionTracking();
        }
    }

    /**
     * True from any start method until stopThread sets the mode back to NONE.
     */
    @Override
    public Boolean isTrackingOn() {
        return tracking != Tracking.NONE;
    }

    /**
     * Has no effect until a detector-mode start has created mPersonTracker.
     */
    @Override
    public void setTargetToTrack(Rect rectF) {
        if (mPersonTracker != null) {
            mPersonTracker.setTargetToTrack(rectF);
        }
    }

    /**
     * Guards nothing except stopTracking.
     */
    private final Object processorLock = new Object();
    private VisionImageProcessor actionProcessor;
    private ActionTracker actionTracker;
    /**
     * Held while the action tracker and processor are replaced, and while the worker uses them, so
     * a restart can't swap them mid-frame.
     */
    private final Object actionTrackingLock = new Object();

    /**
     * Posts detector work to the "inference" thread. Both fields are null once stopped, and
     * runInBackground then drops tasks.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Recreated on every detector-mode start; the single-target callback and processImage feed it.
     */
    private MultiBoxTracker mPersonTracker;
    private ObjectDetector classifier;
    /**
     * Recognition chosen by processImage; handleDetection updates it, and it stays set until it
     * becomes null.
     */
    private Classifier.Recognition target;

    /**
     * Held by the worker for the whole of processNV21Image.
     */
    private final Object aiTrackingLock = new Object();

    /**
     * Minimum detector score for processImage; getConfidence lowers it to 0.39 for horses.
     */
    private final float MINIMUM_CONFIDENCE_TF_OD_API = 0.6f;
    /**
     * Stays 0 until initPersonProcessor loads the classifier, which then sets it to the model
     * input size.
     */
    private int cropSize = 0;

    /**
     * Side length of the square bitmap the classifier in processImage receives.
     */
    private static final int TF_OD_API_INPUT_SIZE = 300;
    private static final boolean TF_OD_API_IS_QUANTIZED = true;
    private static final String TF_OD_API_MODEL_FILE = "detect.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelmap.txt";

    /**
     * The three runnables are rebuilt on every update, so each run works on the latest copied
     * frame.
     */
    private Runnable postInferenceRunnable;
    private Runnable imageConverterRunnable;
    private Runnable n21ConverterRunnable;
    private boolean isProcessingFrame = false;
    /**
     * One array per image plane, allocated on first use and refilled in place by fillBytes.
     */
    private byte[][] yuvBytes = new byte[3][];
    private byte[] nv21Data = null;
    private int[] rgbBytes = null;

    /**
     * True while a detection is outstanding; processImage skips frames until a callback or its own
     * task clears it.
     */
    private boolean computingDetection = false;
    private Bitmap croppedBitmap = null;
    private Matrix cropToFrameTransform;
    /**
     * Set once processImage has picked a target from the detections; cleared when tracking loses
     * the target.
     */
    private boolean chosen = false;
    private FrameMetadata frameMetadata;
    private int width;
    private int height;
    private int rotation;
    private boolean frontCamera;
    /**
     * Read on the caller, worker and handler threads to pick a code path; NONE means no session.
     */
    private Tracking tracking = Tracking.NONE;
    private boolean orientationLocked;
    /**
     * Defaults to 1280x720 until a start method sets it; detector boxes are scaled up to this
     * size.
     */
    private Size frameSize = new Size(1280, 720);
    private Rect objROI;
    /**
     * isObjSelected and isInitialized form a handshake: a new ROI sets the first true and the
     * second false, and the worker flips both after startTracking.
     */
    private boolean isObjSelected = false;
    private boolean isInitialized = false;
    private GraphicOverlay mTrackingLayout;

    /**
     * Drops the ROI handshake and clears the overlay so no stale box stays on screen after a stop.
     */
    private void resetActionTracking() {
        objROI = null;
        isObjSelected = false;
        isInitialized = false;
        cleanScreen();
    }

    private void cleanScreen() {
        if (mTrackingLayout != null) {
            mTrackingLayout.clear();
        }
    }

    /**
     * A null listener changes nothing and leaves any earlier actionTracker in place. The old
     * processor is stopped before it is replaced. The second argument is 1 when orientation is
     * unlocked and 0 when it is locked, read from frameMetadata. Every caller therefore assigns
     * frameMetadata before calling this.
     */
    private void initActionProcessor(ITrackingListener listener) {
        if(listener != null) {
            synchronized (actionTrackingLock) {
                cleanScreen();
                actionTracker = new ActionTracker(listener);
                if (actionProcessor != null) {
                    actionProcessor.stop();
                }
                isInitialized = false;
                actionProcessor = new ActionTrackingProcessor(actionTracker, !frameMetadata.isOrientationLocked() ? 1 : 0);
            }
        }
    }

    /**
     * Builds a tracker and loads the classifier from assets. On IOException the stack trace is
     * printed, and classifier and cropSize keep their previous values.
     */
    private void initPersonProcessor() {
        mPersonTracker = new MultiBoxTracker(mContext, actionTracker);
        mPersonTracker.setFrontCamera(frontCamera);

        try {
            classifier =
                    TfliteClassifier.create(
                            mContext.getAssets(),
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED);
            // The crop bitmap in processImage must match the model input, so cropSize follows it.
            cropSize = TF_OD_API_INPUT_SIZE;
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created once and kept across sessions; targetType tells it what to look for on each frame.
     */
    private DetectionManager detectionManager = null;
    private TargetType targetType = TargetType.NONE;
    /**
     * Both callbacks only log.
     */
    private TFDetectorOld.Callback callbackListener =
            new TFDetectorOld.Callback() {
                @Override
                public void onTFDetection(@NonNull DetectionTarget detectionTarget) {
                    Log.d("Frame", "detected! -> " + detectionTarget);
                }

                @Override
                public void onTFDetectionFailed() {
                    Log.e("Frame", "detection failed!");
                }
            };

    /**
     * Clearing computingDetection lets processImage start a new detection after the manager
     * reports a failure.
     */
    FailureCallback failureCallback = () -> {
        Log.i("DetectFrame", "failureCallback");
        computingDetection = false;
    };

    /**
     * Turns the detected target into a Recognition with confidence 1.0 and the current mode's
     * label. Its box is mapped to screen space using the rotation, the camera facing and the
     * orientation lock, then scaled to frameSize. The tracker updates its result list and may
     * replace the detection. It then tracks on whatever nv21Data holds when this callback runs,
     * draws, and clears computingDetection.
     */
    SingleTargetCallback singleTargetCallback = new SingleTargetCallback() {
        @Override
        public void onSingleTargetSelected(@NonNull DetectionTarget detectionTarget) {
            Log.i("DetectFrame","SelectedTargetDetection");

            Classifier.Recognition detection = new Classifier.Recognition(String.valueOf(detectionTarget.getTargetId()), getLabel(), 1.0f, null);
            RectF location = detectionTarget.getTargetBox().mapToScreen(rotation, frontCamera, frameMetadata.isOrientationLocked()).scaleUpTo(frameSize);
            detection.setLocation(location);

            List<Classifier.Recognition> results = new ArrayList<>();
            results.add(detection);

            if (detection != null) {
                mPersonTracker.trackResults(results);
                detection = mPersonTracker.handleDetection(results, detection);
            }

            // handleDetection may return null, and tracking is skipped for that result.
            if (detection != null) {
                mPersonTracker.track(nv21Data, width, height, detection, rotation,
                        frameMetadata.isOrientationLocked(),
                        getLabel());
            }

            getTracker().draw();
            computingDetection = false;
        }
    };

    /**
     * A new MultiBoxTracker is made on every start, so it picks up the current actionTracker and
     * frontCamera. Listeners are registered only when the manager is first created. Unregistering
     * before registering keeps exactly one registration of each callback.
     */
    private void initProcessor(final TargetType type) {

        targetType = type;

        mPersonTracker = new MultiBoxTracker(mContext, actionTracker);
        mPersonTracker.setFrontCamera(frontCamera);

        if (detectionManager == null) {
            detectionManager = new DetectionManager(mContext);
            detectionManager.initialize();

            detectionManager.unregisterSingleTargetListener(singleTargetCallback);
            detectionManager.registerSingleTargetListener(singleTargetCallback);

            detectionManager.unregisterFailureListener(failureCallback);
            detectionManager.registerFailureListener(failureCallback);
        }

    }

    /**
     * Null until the first detector-mode start; after that it returns the tracker built by the
     * latest such start.
     */
    @Override
    public MultiBoxTracker getTracker() {
        return mPersonTracker;
    }

    /**
     * Null until the first detector-mode update; it then clears isProcessingFrame.
     */
    private void readyForNextImage() {
        if (postInferenceRunnable != null) {
            postInferenceRunnable.run();
        }
    }

    /**
     * Runs the YUV-to-ARGB conversion into rgbBytes and returns that shared array.
     */
    private int[] getRgbBytes() {
        imageConverterRunnable.run();
        return rgbBytes;
    }

    /**
     * Runs the converter stored by the last update, which sets nv21Data, then returns it.
     */
    private byte[] getNV21() {
        n21ConverterRunnable.run();
        return nv21Data;
    }

    private void fillBytes(final Image.Plane[] planes, final byte[][] yuvBytes) {
        // Because of the variable row stride it's not possible to know in
        // advance the actual necessary dimensions of the yuv planes.
        for (int i = 0; i < planes.length; ++i) {
            final ByteBuffer buffer = planes[i].getBuffer();
            if (yuvBytes[i] == null) {
                // The array is sized to the buffer's capacity on first use and reused afterwards.
                // get then fills the whole array from the buffer's current position.
                yuvBytes[i] = new byte[buffer.capacity()];
            }
            buffer.get(yuvBytes[i]);
        }
    }

    /**
     * Copies the remaining bytes of plane 0 and then plane 2 into one array; for example, 100 and
     * 49 remaining bytes give a 149-byte result with plane 0 first. Reading planes from a closed
     * Image throws IllegalStateException, which yields null.
     */
    private static byte[] convertYUV420888ToNV21(Image imgYUV420) {
        try {
            byte[] data;
            ByteBuffer buffer0 = imgYUV420.getPlanes()[0].getBuffer();
            ByteBuffer buffer2 = imgYUV420.getPlanes()[2].getBuffer();
            int buffer0_size = buffer0.remaining();
            int buffer2_size = buffer2.remaining();
            data = new byte[buffer0_size + buffer2_size];
            buffer0.get(data, 0, buffer0_size);
            buffer2.get(data, buffer0_size, buffer2_size);
            return data;
        } catch (IllegalStateException exp) {
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Horse tracking accepts weaker detections (0.39) than the other modes (0.6).
     */
    private float getConfidence() {
        if (tracking == Tracking.HORSE) {
            return 0.39F;
        }
        return MINIMUM_CONFIDENCE_TF_OD_API;
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, so results scoring 0 or less never win. An
     * empty list yields null, and on a tie the first result wins: scores 0.7, 0.9, 0.9 pick the
     * second.
     */
    private Classifier.Recognition getHighConfidence(final List<Classifier.Recognition> outputs) {
        float maxConfidence = Float.MIN_VALUE;
        Classifier.Recognition targetHighConfidence = null;
        for (final Classifier.Recognition result : outputs) {
            if (result.getConfidence() > maxConfidence) {
                targetHighConfidence = result;
                maxConfidence = targetHighConfidence.getConfidence();
            }
        }
        return targetHighConfidence;
    }

    /**
     * Synchronised on this object. The task is silently dropped when no handler exists, as after
     * stopThread or in action mode.
     */
    private synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * ACTION and NONE fall back to "person". processImage keeps only classifier results whose
     * title matches this label exactly.
     */
    private String getLabel() {
        if (tracking == Tracking.HORSE) {
            return "horse";
        } else if (tracking == Tracking.DOG) {
            return "dog";
        } else if (tracking == Tracking.PERSON) {
            return "person";
        } else if (tracking == Tracking.FACE) {
            return "face";
        } else {
            return "person";
        }
    }

    /**
     * The orientation is 90 when locked, otherwise 90 times rotation; rotation 3 gives 270. The
     * NV21 bytes are taken before readyForNextImage, so the next update can refill yuvBytes
     * without touching this frame. The posted task reads the frame size from frameMetadata when it
     * runs on the inference thread.
     */
    private void processNV21Image() {
        int orientation = frameMetadata.isOrientationLocked() ? 90 : 90 * rotation;
        mPersonTracker.setFrameConfiguration(width, height, orientation);
        byte[] data = getNV21();
        readyForNextImage();

        runInBackground(() -> {
            FrameContainer frameContainer = new NV21ByteArrayContainer(data, new app.pivo.android.targetdetectionsdk.frame.FrameMetadata(new Size(frameMetadata.getWidth(), frameMetadata.getHeight()), orientation));
            detectionManager.findAndFollowTargetIn(frameContainer, targetType);
        });

    }

    /**
     * Builds a full-frame ARGB bitmap and draws it into a cropSize square through
     * frameToCropTransform. The inverse matrix maps classifier boxes back to frame coordinates.
     */
    private void processImage() {
        Bitmap rgbFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
        Matrix frameToCropTransform = ImageUtils.getTransformationMatrix(
                width,
                height,
                cropSize,
                cropSize,
                90 * rotation,
                false
        );
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);

        int orientation = frameMetadata.isOrientationLocked() ? 90 : 90 * rotation;
        mPersonTracker.setFrameConfiguration(width, height, orientation);
        byte[] data = getNV21();

        // A detection is still outstanding, so this frame is released without being classified.
        if (computingDetection) {
            readyForNextImage();
            return;
        }
        computingDetection = true;

        rgbFrameBitmap.setPixels(getRgbBytes(), 0, width, 0, 0, width, height);
        readyForNextImage();

        final Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

        runInBackground(() -> {
            if (!mPersonTracker.isTrackingProcessing()) {
                final List<Classifier.Recognition> results = classifier.recognizeImage(croppedBitmap);
                final List<Classifier.Recognition> mappedRecognitions =
                        new LinkedList<Classifier.Recognition>();

                for (final Classifier.Recognition result : results) {
                    RectF location = result.getLocation();

                    // A result is kept only if it has a box, meets the mode's threshold and
                    // carries the mode's label; its box is then mapped back into frame coordinates
                    // in place.
                    if (location != null && result.getConfidence() >= getConfidence() && result.getTitle().compareTo(getLabel()) == 0) {
                        cropToFrameTransform.mapRect(location);
                        Log.i(TAG, "location : " + location + " confidence : " + result.getConfidence());
                        result.setLocation(location);
                        mappedRecognitions.add(result);
                    }
                }
                // The highest-confidence detection becomes the target only once; later frames rely
                // on handleDetection to follow it.
                if (!mappedRecognitions.isEmpty() && !chosen) {
                    target = getHighConfidence(mappedRecognitions);
                    chosen = true;
                }
                // Once a target has been chosen, every later frame updates the tracker, even when
                // no result passed the filter.
                if (target != null || chosen) {
                    mPersonTracker.trackResults(mappedRecognitions);
                    target = mPersonTracker.handleDetection(mappedRecognitions, target);
                }
            }
            if (target != null) {
                mPersonTracker.track(data, width, height, target, rotation,
                        frameMetadata.isOrientationLocked(),
                        getLabel());
            } else {
                // Losing the target clears chosen, so the next batch of detections can pick a new
                // one.
                chosen = false;
            }

            getTracker().draw();
            computingDetection = false;
        });
    }

    /**
     * A single-slot mailbox: a newer frame replaces an unconsumed one, so the worker always
     * handles the latest frame, and setting active false ends the loop.
     */
    private class FrameProcessingRunnable implements Runnable {

        private final Object lock = new Object();
        private boolean active = true;
        private byte[] pendingFrameData;
        private Image pendingImage = null;

        FrameProcessingRunnable() {
        }

        /**
         * Waits up to one second for the worker to exit; the assert runs only when assertions are
         * enabled.
         */
        @SuppressLint("Assert")
        void release() {
            try {
                processingThread.join(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            assert (processingThread.getState() == Thread.State.TERMINATED);
        }

        /**
         * notifyAll wakes a waiting run loop so it rechecks active and can exit.
         */
        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        /**
         * Null frames are ignored; a non-null frame overwrites any pending one and wakes the loop.
         */
        private void setNextFrame(byte[] data) {
            if (data == null) {
                return;
            }
            synchronized (lock) {
                if (pendingFrameData != null) {
                    pendingFrameData = null;
                }
                pendingFrameData = data;

                lock.notifyAll();
            }
        }

        /**
         * Waits until a frame arrives or the runnable is deactivated. Deactivation ends the loop
         * even if a frame is pending, and so does an interrupt. The frame is taken and the slot
         * cleared under the lock. Processing happens outside the lock, so setNextFrame never waits
         * on inference. Throwable is caught so one failing frame doesn't end the loop.
         */
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            byte[] data;
            while (true) {
                synchronized (lock) {
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Frame processing loop terminated.", e);
                            return;
                        }
                    }

                    if (!active) {
                        return;
                    }

                    data = pendingFrameData;
                    pendingFrameData = null;
                }

                try {
                    if (tracking == Tracking.ACTION) {
                        Log.d(TAG, "tracking == Tracking.ACTION");
                        synchronized (actionTrackingLock) {
                            // Runs only on the first frame after a new ROI. The arguments are a
                            // front-camera flag (1 or 0), the rotation, and 0 when orientation is
                            // locked or 1 when unlocked. Flipping isObjSelected and setting
                            // isInitialized routes later frames to actionProcessor.process.
                            if (isObjSelected && !isInitialized && actionTracker != null) {
                                actionTracker.startTracking(
                                        data,
                                        ImageFormat.YUV_420_888,
                                        frameMetadata.getWidth(),
                                        frameMetadata.getHeight(),
                                        objROI,
                                        frameMetadata.isFrontCamera() ? 1 : 0,
                                        frameMetadata.getRotation(),
                                        frameMetadata.isOrientationLocked() ? 0 : 1);
                                isObjSelected = !isObjSelected;
                                isInitialized = true;
                            }
                            if (isInitialized) {
                                Log.d(TAG, "initialized");
                                actionProcessor.process(data, frameMetadata, mTrackingLayout);
                            }
                        }
                    } else if (tracking == Tracking.PERSON || tracking == Tracking.FACE || tracking == Tracking.HORSE || tracking == Tracking.DOG) {
                        // Detector modes ignore the frame array and read nv21Data through
                        // processNV21Image.
                        synchronized (aiTrackingLock) {
                            processNV21Image();
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Exception thrown from receiver.", t);
                }
            }
        }
    }

    /**
     * Setting the mode to NONE first stops update from queuing frames. setActive(false) then wakes
     * and ends the worker, and release waits for it. quitSafely lets queued inference tasks finish
     * before join returns. Nulling handler makes later runInBackground calls no-ops.
     * isProcessingFrame is cleared so the next session's first frame isn't dropped.
     */
    private void stopThread() {
        tracking = Tracking.NONE;
        if (processingRunnable != null) {
            processingRunnable.setActive(false);
            processingRunnable.release();
        }
        try {
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread.join();
                handlerThread = null;
                handler = null;
            }
        } catch (final InterruptedException e) {
            Log.d(TAG, "Frame processing thread interrupted on release.");
        }
        processingThread = null;
        isProcessingFrame = false;
    }
}
