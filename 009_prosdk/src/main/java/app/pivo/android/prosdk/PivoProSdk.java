/*
 * Extends the basic SDK with camera-based tracking that steers the pod. A static init creates the
 * single instance, whose TrackingEngine receives frames and whose TurnController is bound to it.
 * Each start call checks its arguments for null, stores the sensitivity, frame metadata and caller
 * listener, and, only when isVerified() holds, hands the engine a first frame with the internal
 * listener. updateTrackingFrame then feeds later frames. Each tracking result passes through
 * mListener: the result is forwarded to the caller unchanged, then turned into a centre point that
 * drives TurnController.
 */
package app.pivo.android.prosdk;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import app.pivo.android.basicsdk.PivoSdk;
import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.util.ITrackingListener;

public class PivoProSdk extends PivoSdk {
    /**
     * Stays null until init(Context) runs; getInstance returns this field as is.
     */
    static PivoProSdk instance;

    private final String TAG = getClass().getSimpleName();
    /**
     * Shared by all start methods and read on every tracking callback; NORMAL applies until a
     * start call replaces it.
     */
    private SensitivityMode sensitivityMode = SensitivityMode.NORMAL;
    private final FrameSubmitter frameProcessing;
    /**
     * The metadata of the most recent start or update call; callbacks read its facing, rotation
     * and lock state when they steer.
     */
    private FrameMetadata frameMetadata;
    private ITrackingListener outListener;
    /**
     * Receives results from the engine and sits between it and the caller's listener.
     */
    private final ITrackingListener mListener = new ITrackingListener() {
        @Override
        public void onTracking(int x, int y, int width, int height, int frameWidth, int frameHeight) {

            // Centre of the box. For example, x=100, y=50, width 40 and height 20 give (120, 60).
            float pointX = x + width / 2.0f;
            float pointY = y + height / 2.0f;

            // The caller gets the raw box before any axis swap below.
            outListener.onTracking(x,y,width,height,frameWidth,frameHeight);

            // For a front camera with rotation 1 or 2 the axes are swapped, so the same box steers
            // toward (60, 120).
            if (frameMetadata.isFrontCamera()&& (frameMetadata.getRotation() == 1 || frameMetadata.getRotation() == 2)) {
                pointX = y + height / 2.0f;
                pointY = x + width / 2.0f;

            }

            // The controller is reconfigured from the current metadata on every result before it
            // moves; the subject is always kept in the middle.
            TurnController.getInstance().setFrontCamera(frameMetadata.isFrontCamera()).setSensitivity(sensitivityMode)
                    .setOrientation(frameMetadata.getRotation()).setLocked(frameMetadata.isOrientationLocked())
                    .setPosition(SubjectPosition.MIDDLE).setSize(frameWidth, frameHeight).moveTowards(new PointF(pointX, pointY));

        }

        @Override
        public void onClear() {
            outListener.onClear();
        }
    };
    public static PivoProSdk getInstance() {
        return instance;
    }

    /**
     * Each call replaces the instance with a new engine; earlier references keep the old one.
     */
    public static void init(Context context){
        instance = new PivoProSdk(context);
    }

    public PivoProSdk(Context context) {
        frameProcessing = new TrackingEngine.EngineBuilder()
                .withContext(context)
                .build();
        // Binds the shared controller to this instance, so the most recently created SDK is the
        // one the controller uses.
        TurnController.getInstance().setSdk(this);
    }

    /**
     * A new array on each call, so callers may modify it.
     */
    public String[] getSupportedTrackingModes(){
        return new String[]{"Action", "Person", "Horse"};
    }

    /**
     * trackingRegion marks the area to follow in the first frame. All five arguments must be
     * non-null, or the call only logs.
     */
    public void startActionTracking(FrameMetadata metadata, Rect trackingRegion, Image image, PivoSensitivity sensitivity, ITrackingListener listener) {
        if (image == null || trackingRegion == null  || listener == null || metadata == null || sensitivity == null) {
            Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
            return;
        }
        // A one-to-one mapping; the null check above keeps the switch from receiving null.
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        // Sensitivity, metadata and listener are stored even when verification fails below, but
        // then no tracking starts.
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()){
            frameProcessing.startActionTracking(metadata, trackingRegion, image, mListener);
        }
    }

    /**
     * Same flow as the Image variant, but the first frame is raw bytes.
     */
    public void startActionTracking(FrameMetadata metadata, Rect trackingRegion, byte[] image, PivoSensitivity sensitivity, ITrackingListener listener) {
        if (image == null || trackingRegion == null  || listener == null || metadata == null || sensitivity == null) {
            Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()) {
            frameProcessing.startActionTrackingFromBytes(metadata, trackingRegion, image, mListener);
        }
    }

    /**
     * Face tracking needs no region; the engine is given only the frame.
     */
    public void startFaceTracking(FrameMetadata metadata, Image image, PivoSensitivity sensitivity, ITrackingListener listener) {
        if (image == null  || metadata == null || listener == null || sensitivity == null) {
            Log.e(TAG, "startFaceTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()){
            frameProcessing.startFaceTracking(metadata, image, mListener);
        }
    }

    /**
     * Byte-array form of face tracking, with the same checks and stored state.
     */
    public void startFaceTracking(FrameMetadata metadata, byte[] image, PivoSensitivity sensitivity, ITrackingListener listener) {
        if (image == null  || metadata == null  || listener == null || sensitivity == null) {
            Log.e(TAG, "startFaceTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()) {
            frameProcessing.startFaceTrackingFromBytes(metadata, image, mListener);
        }
    }

    /**
     * Person tracking, with the same argument checks and verification gate as the others.
     */
    public void startPersonTracking(FrameMetadata metadata, Image image, PivoSensitivity sensitivity, ITrackingListener listener) {
        if (image == null || metadata == null || listener == null || sensitivity == null) {
            Log.e(TAG, "startPersonTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()) {
            frameProcessing.startPersonTracking(metadata, image, mListener);
        }
    }

    /**
     * Byte-array form of person tracking.
     */
    public void startPersonTracking(FrameMetadata metadata, byte[] image, PivoSensitivity sensitivity, ITrackingListener listener) {
        if (image == null || metadata == null || listener == null || sensitivity == null) {
            Log.e(TAG, "startPersonTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()) {
            frameProcessing.startPersonTrackingFromBytes(metadata, image, mListener);
        }
    }

    /**
     * Horse tracking, from an Image.
     */
    public void startHorseTracking(FrameMetadata metadata, Image image, PivoSensitivity sensitivity, ITrackingListener listener){
        if ( image == null || listener == null || metadata  == null || sensitivity == null) {
            Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()) {
            frameProcessing.startHorseTracking(metadata, image, mListener);
        }
    }

    /**
     * Byte-array form of horse tracking.
     */
    public void startHorseTracking(FrameMetadata metadata, byte[] image, PivoSensitivity sensitivity, ITrackingListener listener){
        if (image == null || listener == null  || metadata  == null || sensitivity == null) {
            Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
            return;
        }
        switch (sensitivity){
            case NONE: sensitivityMode = SensitivityMode.NONE;
                break;
            case NORMAL: sensitivityMode = SensitivityMode.NORMAL;
                break;
            case SLOW: sensitivityMode = SensitivityMode.SLOW;
                break;
            case FAST: sensitivityMode = SensitivityMode.FAST;
                break;
            case SLOWER: sensitivityMode = SensitivityMode.SLOWER;
                break;
        }
        frameMetadata = metadata;
        outListener = listener;
        if(isVerified()) {
            frameProcessing.startHorseTrackingFromBytes(metadata, image, mListener);
        }
    }

    /**
     * Stops the engine, then the pod. The stored listener and metadata are kept.
     */
    public void stopTracking(){
        frameProcessing.stop();
        stop();
    }

    /**
     * Used after a start call to feed later frames; only the image is checked for null, and
     * metadata is stored only when verified.
     */
    public void updateTrackingFrame(Image image, FrameMetadata metadata){
        if (image == null ) {
            Log.e(TAG, "updateTrackingFrame()-> Image object is null");
            return;
        }
        if (isVerified()) {
            // Refreshing the metadata here lets the next callback steer using this frame's
            // rotation and facing.
            frameMetadata = metadata;
            frameProcessing.submitImage(image, metadata);
        }

    }

    /**
     * Byte-array form of updateTrackingFrame, with the same checks and ordering.
     */
    public void updateTrackingFrame(byte[] image, FrameMetadata metadata){
        if (image == null ) {
            Log.e(TAG, "updateTrackingFrame()-> Image object is null");
            return;
        }
        if (isVerified()) {
            frameMetadata = metadata;
            frameProcessing.submitBytes(image, metadata);
        }
    }

}
