package app.pivo.android.plussdk;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import app.pivo.android.basicsdk.PivoSdk;
import app.pivo.android.basicsdk.exceptions.NotAllowedFeatureException;
import app.pivo.android.plussdk.controller.model.SensitivityValue;
import app.pivo.android.plussdk.controller.model.TrackingType;
import app.pivo.android.plussdk.tracking.FrameMetadata;
import app.pivo.android.plussdk.util.ITrackingListener;
import app.pivo.android.sdk.controller.FeatureType;

/**
 * <h1>Pivo sdk interface.</h1>
 */
@SuppressWarnings("unused")
public class PivoPlusSdk extends PivoSdk {

	private final String TAG = getClass().getSimpleName();

	/**
	 * The constructor sets this instance, so the methods assume init has been called before
	 * getInstance.
	 */
	static PivoPlusSdk instance;
	private final IFrameProcessingTask frameProcessing;
	private FrameMetadata frameMetadata;
	/**
	 * The context is static and is set after the constructor runs, so code inside the constructor
	 * still sees the previous context.
	 */
	private static Context mContext;
	private SensitivityMode sensitivityMode = SensitivityMode.NORMAL;
	private NativeController nativeController = null;
	private ITrackingListener outListener;

	public static PivoPlusSdk getInstance() {
		return instance;
	}


	/**
	 * Creates the singleton class instance
	 */
	public static void init(Context context){
		instance = new PivoPlusSdk(context);
		mContext = context;
	}

	/**
	 * Initialize new Pivo sdk
	 */
	PivoPlusSdk(Context context) {
		frameProcessing = new FrameProcessingTask.Builder().setContext(context).build();
		if(nativeController == null){
			nativeController = new NativeController();
		}

	}

	/**
	 * <h1>Start action tracking method</h1>
	 * Start camera action tracking, target bound is required
	 * @param metadata frame metadata
	 * @param targetBound target rectangle
	 * @param buffer Android Image result from onImageAvailable
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback function
	 * @throws NotAllowedFeatureException - if the feature is not available
	 * @see TrackingType
	 */
	public void startActionTracking(FrameMetadata metadata, Rect targetBound, Image buffer, PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException{
		// If any argument is null the call only logs an error and returns, without throwing or
		// calling the listener.
		if (buffer == null || targetBound == null || listener == null || metadata == null || sensitivity == null) {
			Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
			return;
		}
		// The feature check comes after the null check, so null arguments never cause
		// NotAllowedFeatureException.
		if (!featureAvaiable(FeatureType.ACTION)) {
			throw new NotAllowedFeatureException("Now allowed feature : Action");
		}
		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		// The native controller is set up before the listener is stored, and before frames start
		// being processed.
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.BODY);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		// When the SDK is not verified, the settings and listener are still saved, but tracking
		// does not start.
		if(isVerified()) {
			frameProcessing.startActionTracking(metadata,targetBound, buffer, mListener);
		}
	}

	/**
	 * <h1>Start action tracking method</h1>
	 * Start camera action tracking, target bound is required
	 * @throws NotAllowedFeatureException - if the feature is not available
	 * @see TrackingType
	 * @param metadata frame metadata
	 * @param targetBound target rectangle
	 * @param buffer byte frame buffer
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback function
	 */
	public void startActionTracking(FrameMetadata metadata, Rect targetBound, byte[] buffer , PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException{
		// If any argument is null the call only logs an error and returns, without throwing or
		// calling the listener.
		if (buffer == null || targetBound == null || listener == null || metadata == null || sensitivity == null) {
			Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.ACTION)) {
			throw new NotAllowedFeatureException("Now allowed feature : Action");
		}
		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.BODY);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startActionTracking(metadata,targetBound, buffer, mListener);
		}

	}

	/**
	 * <h1>Start person tracking method</h1>
	 * Start person tracking
	 * @param metadata frame metadata
	 * @param buffer Android Image result from onImageAvailable
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback listener
	 * @see TrackingType
	 */
	public void starPersonTracking(FrameMetadata metadata, Image buffer , PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException{
		if (buffer == null || metadata == null || listener == null || sensitivity == null) {
			Log.e(TAG, "starPersonTracking() -> Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.BODY)) {
			throw new NotAllowedFeatureException("Now allowed feature : Body");
		}
		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.BODY);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		// When the SDK is not verified, the settings and listener are still saved, but tracking
		// does not start.
		if(isVerified()) {
			frameProcessing.startPersonTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * <h1>Start person tracking method</h1>
	 * Start person tracking
	 * @param metadata frame metadata
	 * @param buffer byte frame buffer
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback listener
	 * @see TrackingType
	 */
	public void starPersonTracking(FrameMetadata metadata, byte[] buffer , PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException {
		if (buffer == null || metadata == null || listener == null || sensitivity == null) {
			Log.e(TAG, "starPersonTracking() -> Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.BODY)) {
			throw new NotAllowedFeatureException("Now allowed feature : Body");

		}
		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.BODY);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startPersonTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * <h1>Start face tracking method</h1>
	 * Start face tracking
	 * @param metadata frame metadata
	 * @param buffer Android Image result from onImageAvailable
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback listener
	 * @see TrackingType
	 */
	public void startFaceTracking(FrameMetadata metadata, Image buffer, PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException {
		if (buffer == null || metadata == null || listener == null || sensitivity == null) {
			Log.e(TAG, "startFaceTracking() -> Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.FACE)) {
			throw new NotAllowedFeatureException("Now allowed feature : Face");
		}

		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		// Face tracking sets up the native controller with TrackingType.FACE. Person and action
		// tracking both use BODY.
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.FACE);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startFaceTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * <h1>Start face tracking method</h1>
	 *  Start face tracking
	 * @param metadata frame metadata
	 * @param buffer byte frame buffer
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback listener
	 * @see TrackingType
	 */
	public void startFaceTracking(FrameMetadata metadata, byte[] buffer, PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException {
		if (buffer == null || metadata == null || listener == null || sensitivity == null) {
			Log.e(TAG, "startFaceTracking() -> Some of the arguments you're sending is null.");
			return;
		}

		if (!featureAvaiable(FeatureType.FACE)) {
			throw new NotAllowedFeatureException("Now allowed feature : Face");
		}
		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.FACE);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startFaceTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * <h1>Start dog tracking method</h1>
	 * Start dog tracking
	 * @param metadata frame metadata
	 * @param buffer Android Image result from onImageAvailable
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback listener
	 * @see TrackingType
	 */
	public void startDogTracking(FrameMetadata metadata, Image buffer, PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException {
		if (buffer == null || metadata == null || listener == null || sensitivity == null) {
			Log.e(TAG, "startDogTracking() -> Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.DOG)) {
			throw new NotAllowedFeatureException("Now allowed feature : Dog");
		}

		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		// Dog tracking sets up the native controller with TrackingType.DOG.
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.DOG);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startDogTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * <h1>Start dog tracking method</h1>
	 * Start dog tracking
	 * @param metadata frame metadata
	 * @param buffer byte frame buffer
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @param listener - tracking callback listener
	 * @see TrackingType
	 */
	public void startDogTracking(FrameMetadata metadata, byte[] buffer, PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException  {
		if (buffer == null || metadata == null || listener == null || sensitivity == null) {
			Log.e(TAG, "startDogTracking() -> Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.DOG)) {
			throw new NotAllowedFeatureException("Now allowed feature : Dog");
		}

		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.DOG);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startDogTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * <h1>Start horse tracking method</h1>
	 * Start horse tracking
	 * @param metadata frame metadata
	 * @param buffer Android Image result from onImageAvailable
	 * @param listener - tracking callback listener
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @see TrackingType
	 */
	public void startHorseTracking(FrameMetadata metadata, Image buffer, PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException{
		if (buffer == null || listener == null || metadata == null || sensitivity == null) {
			Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.HORSE)) {
			throw new NotAllowedFeatureException("Now allowed feature : Horse");
		}
		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		// Horse tracking sets up the native controller with TrackingType.HORSE.
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.HORSE);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startHorseTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * <h1>Start horse tracking method</h1>
	 * Start horse tracking
	 * @param metadata frame metadata
	 * @param buffer byte frame buffer
	 * @param listener - tracking callback listener
	 * @param sensitivity - is device movements sensitive to target position changes sensitivity mode
	 * @see TrackingType
	 */
	public void startHorseTracking(FrameMetadata metadata, byte[] buffer, PivoSensitivity sensitivity, ITrackingListener listener) throws NotAllowedFeatureException {
		if (buffer == null || listener == null || metadata == null || sensitivity == null) {
			Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
			return;
		}
		if (!featureAvaiable(FeatureType.HORSE)) {
			throw new NotAllowedFeatureException("Now allowed feature : Horse");
		}
		setSensitivityMode(sensitivity);
		frameMetadata = metadata;
		nativeController.initConfig(mContext, getSensitivity(sensitivity), TrackingType.HORSE);
		nativeController.setMetadata(frameMetadata);
		outListener = listener;
		if(isVerified()) {
			frameProcessing.startHorseTracking(metadata, buffer, mListener);
		}
	}

	/**
	 * Stop image tracking method
	 */
	public void stopTracking(){
		frameProcessing.stopTracking();
		// The pod stops where it is, without finishing the last turn.
		stop();
	}

	/**
	 * Update tracking image frame
	 */
	public void updateTrackingFrame(Image buffer, FrameMetadata metadata) {
		if (buffer == null) {
			Log.e(TAG, "updateTrackingFrame()-> Image object is null");
			return;
		}
		// Frames that come in while tracking is off or the SDK is unverified pause dispatching and
		// are not processed.
		if(isVerified() && frameProcessing.isTrackingOn()){
			frameMetadata = metadata;
			nativeController.setMetadata(frameMetadata);
			frameProcessing.update(buffer, metadata);
		} else {
			nativeController.pauseDispatching();
		}
	}

	/**
	 * Update tracking image frame
	 */
	public void updateTrackingFrame(byte[] buffer, FrameMetadata metadata) {
		if (buffer == null) {
			Log.e(TAG, "updateTrackingFrame()-> Image object is null");
			return;
		}
		// Frames that come in while tracking is off or the SDK is unverified pause dispatching and
		// are not processed.
		if(isVerified() && frameProcessing.isTrackingOn()) {
			frameMetadata = metadata;
			nativeController.setMetadata(frameMetadata);
			frameProcessing.update(buffer, metadata);
		} else {
			nativeController.pauseDispatching();
		}
	}

	/**
	 * Pause tracking data dispatching
	 */
	public void pauseTracking() {
		nativeController.pauseDispatching();
	}

	/**
	 * Resume tracking data dispatching
	 */
	public void resumeTracking() {
		nativeController.resumeDispatching();
	}


	/**
	 * sensitivityMode keeps NONE as its own mode, while getSensitivity passes NONE to the native
	 * side as NORMAL.
	 */
	private void setSensitivityMode(PivoSensitivity sensitivity) {
		switch (sensitivity) {
			case NONE:
				sensitivityMode = SensitivityMode.NONE;
				break;

			case NORMAL:
				sensitivityMode = SensitivityMode.NORMAL;
				break;

			case SLOW:
				sensitivityMode = SensitivityMode.SLOW;
				break;

			case FAST:
				sensitivityMode = SensitivityMode.FAST;
				break;

			case FRENZY:
				sensitivityMode = SensitivityMode.FRENZY;
				break;
		}
	}


	private SensitivityValue getSensitivity(PivoSensitivity sensitivity) {
		if (sensitivity == PivoSensitivity.SLOW)
			return SensitivityValue.SLOW;
		else if (sensitivity == PivoSensitivity.NORMAL)
			return SensitivityValue.NORMAL;
		else if (sensitivity == PivoSensitivity.FAST)
			return SensitivityValue.FAST;
		else if (sensitivity == PivoSensitivity.FRENZY)
			return SensitivityValue.FRENZY;

		// NONE, and any value not listed above, falls back to NORMAL.
		return SensitivityValue.NORMAL;
	}

	/**
	 * This internal listener sits between frame processing and the caller's listener. It also
	 * passes the target's center point to the native controller.
	 */
	private final ITrackingListener mListener = new ITrackingListener() {

		@Override
		public void onTracking(int left, int top, int width, int height, int frameWidth, int frameHeight) {
			Rect rect = new Rect(left, top, left + width, top + height);
			// The target is stored before draw runs, so the scaled rectangle from draw reflects
			// this callback's box.
			frameProcessing.setTargetToTrack(rect);
			if(frameProcessing.getTracker() != null){
				// draw can return null when nothing is being tracked, and that null is passed on
				// to the caller as it is.
				outListener.onTracking(frameProcessing.getTracker().draw());
			}
			outListener.onTracking(left, top, width, height, frameWidth, frameHeight);
			// The center is computed in float so odd sizes keep their half pixel. For example,
			// left 10 and width 5 give x = 12.5.
			nativeController.track(new PointF(left + width / 2f, top + height / 2f));
		}

		@Override
		public void onClear() {
			outListener.onClear();
		}
	};
}
