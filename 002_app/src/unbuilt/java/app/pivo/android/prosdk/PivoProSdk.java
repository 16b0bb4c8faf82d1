package app.pivo.android.prosdk;

import app.pivo.ble.session.Alignment;
import app.pivo.ble.session.BoundingBoxOverlay;
import app.pivo.ble.session.CommandEncoder;
import app.pivo.ble.session.Marker;
import app.pivo.ble.session.Observer;
import app.pivo.ble.session.Pace;
import app.pivo.ble.session.PivoDeviceSession;
import app.pivo.ble.session.SpeedController;
import app.pivo.ble.session.SpeedPlanner;
import app.pivo.ble.session.SpeedTable;
import app.pivo.ble.session.Tracker;
import app.pivo.ble.session.info.DeviceInfo;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.pivo.android.prosdk.exceptions.InvalidLicenseException;
import app.pivo.android.prosdk.exceptions.LicenseNotProvidedException;
import app.pivo.android.prosdk.exceptions.UnsupportedSpeedException;
import app.pivo.android.prosdk.tracking.FrameMetadata;
import app.pivo.android.prosdk.tracking.Tracking;
import app.pivo.android.prosdk.util.Direction;
import app.pivo.android.prosdk.util.ITrackingListener;
import app.pivo.android.prosdk.util.PivoDevice;
import app.pivo.android.prosdk.util.Version;

import com.polidea.rxandroidble.RxBleClient;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pivo Pro SDK for Android
 */
public class PivoProSdk {
    private final String TAG = this.getClass().getSimpleName();

    public static PivoProSdk instance;
    private SpeedController bleController;
    private Marker trackingEngine;
    private Pace sensitivityMode = Pace.NORMAL;
    private FrameMetadata frameMetadata;
    private ITrackingListener outListener;

    /**
     * Returns Pivo Pro SDK instance
     *
     * @return Pivo Pro SDK instance
     */
    public static PivoProSdk getInstance() {
        // Null until init has been called.
        return instance;
    }

    /**
     * Method to initialize Pivo Pro SDK
     *
     * @param context - context of an activity in where the SDK will be used
     */

    public static void init(Context context) {
        instance = new PivoProSdk(context);
    }

    /**
     * The session has to get its context and verifier before anything else uses them. Handing the
     * controller to the SpeedPlanner singleton is what gives integrateSpeedPlanner its
     * estimator.controller. A later init replaces both.
     */
    public PivoProSdk(Context context) {
        PivoDeviceSession pivoV2Controller = new PivoDeviceSession();
        pivoV2Controller.context = context;
        pivoV2Controller.verifier = new Verifier(context);
        RxBleClient.setLogLevel(3);
        pivoV2Controller.bleClient = pivoV2Controller.getBleClient();
        bleController = pivoV2Controller;
        Tracker tracker = new Tracker(null);
        tracker.context = context;
        trackingEngine = tracker;
        SpeedPlanner.getInstance().setController(bleController);
    }


    /**
     * @param key - license content as a JSON object that contains a "signature" entry
     */
    public void unlockWithLicenseKey(String key) {
        try {
            if (key != null && !TextUtils.isEmpty(key)) {
                // The verifier is assigned in the constructor, so this path depends on init having
                // run.
                Observer licenseObserver = ((PivoDeviceSession) bleController).verifier;
                if (licenseObserver != null) {
                    Verifier verifier = (Verifier) licenseObserver;
                    String publicKey = verifier.getPublicKey(verifier.context.getAssets());
                    PublicKey parsedKey;
                    try {
                        byte[] keyBytes = Base64.decode(publicKey, 0);
                        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                        parsedKey = KeyFactory.getInstance(verifier.getType()).generatePublic(spec);
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                        e.printStackTrace();
                        parsedKey = null;
                    }
                    // When the key cannot be parsed, the stack trace is printed, publicKey is set
                    // to null and the license is still read.
                    verifier.publicKey = parsedKey;
                    try {
                        // The signature is read, then removed, and only then is the rest
                        // serialized. So payload is the license JSON without its "signature"
                        // entry. A missing entry or malformed JSON becomes
                        // InvalidLicenseException.
                        JSONObject license = new JSONObject(key);
                        verifier.signature = license.getString("signature");
                        license.remove("signature");
                        verifier.payload = license.toString();
                        verifier.readLicense(license);
                        // Set only after readLicense returns. If that throws, unlocked keeps its
                        // previous value.
                        verifier.unlocked = true;
                    } catch (JSONException e) {
                        throw new InvalidLicenseException("Invalid license is provided.");
                    }
                }
                // With no verifier on the session, this returns without reading the key.
                return;
            }
            // Null and empty keys both end here.
            throw new LicenseNotProvidedException("License is not provided.");
        } catch (Throwable throwable) {
            // Rethrows the caught exception unchanged, including the SDK's own license exceptions,
            // without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Method to scan for Pivo devices
     */
    public void scan() {

        bleController.scan();
    }

    /**
     * Method that will attempt to connect to the specified {@link PivoDevice}.
     *
     * @param device - selected device with device.name and device.macAddress fields
     */
    public void connectTo(PivoDevice device) {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        // When a session is already connected, the call is ignored and the new device is not
        // switched to.
        if (!session.isConnected()) {
            String macAddress = device.getMacAddress();
            session.macAddress = macAddress;
            session.bleDevice = session.getBleClient().getBleDevice(macAddress);
            session.pivoDevice = device;
            // Automatic reconnect is turned off for a device the caller picks explicitly.
            session.reconnect = Boolean.FALSE;
            // Scanning stops before the connect attempt starts.
            session.inspectStopScan();
            session.connect();
        }
    }

    /**
     * Stops scanning for Pivo devices.
     */
    public void stopScan() {
        ((PivoDeviceSession) bleController).inspectStopScan();
    }

    /**
     * Request a connection speed change based on seconds per round
     *
     * @param seconds - seconds per round, ignored if not among the supported speeds.
     */
    public void setSpeedBySecondsPerRound(int seconds) {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        CommandEncoder encoder = session.commandEncoder;
        // Like the other accessors here, a missing encoder disconnects the session as a side
        // effect.
        if (encoder == null) {
            session.disconnect();
        } else if (encoder.isSupportedSpeed(encoder.getSupportedSpeeds(), seconds)) {
            CommandEncoder current = session.commandEncoder;
            // The requested speed is recorded before the command is sent.
            current.speed = seconds;
            byte[] command;
            if (current.version.isV0()) {
                // The base command is cloned so the shared template is never changed.
                command = current.baseCommand.clone();
                command[2] = 6;
                command[3] = current.encodeSpeed(seconds);
            } else {
                // newer devices take half the seconds per round
                int halfSeconds = seconds / 2;
                command = current.baseCommand.clone();
                command[2] = 16;
                command[3] = current.encodeSpeedLevel(halfSeconds);
            }
            session.sendCommand(command);
        }
    }

    /**
     * Request a connection speed change based on seconds per round through remote
     *
     * @param seconds - seconds per round, ignored if not among the remote's supported speeds.
     */
    public void setSpeedBySecondsPerRoundRemote(int seconds) {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        CommandEncoder encoder = session.commandEncoder;
        if (encoder == null) {
            session.disconnect();
        } else if (encoder.isSupportedSpeed(encoder.getRemoteSupportedSpeeds(), seconds)) {
            CommandEncoder current = session.commandEncoder;
            // The remote path always builds the version-0 style command, whatever the device
            // version.
            byte[] command = current.baseCommand.clone();
            command[2] = 6;
            command[3] = current.encodeSpeed(seconds);
            session.sendCommand(command);
        }
    }

    /**
     * Method that provides a list with supported speed values in seconds per round values
     *
     * @return array of supported speeds, empty if no Pivo is connected
     */
    public int[] getSupportedSpeedsInSecondsPerRound() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        CommandEncoder encoder = session.commandEncoder;
        int[] speeds;
        if (encoder == null) {
            session.disconnect();
            speeds = new int[0];
        } else {
            speeds = encoder.getSupportedSpeeds();
        }
        return speeds;
    }

    /**
     * Method that provides a list with supported speed values in seconds per round values by remote
     *
     * @return array of supported speeds, empty if no Pivo is connected
     */
    public int[] getSupportedSpeedsByRemoteInSecondsPerRound() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        CommandEncoder encoder = session.commandEncoder;
        int[] speeds;
        if (encoder == null) {
            session.disconnect();
            speeds = new int[0];
        } else {
            speeds = encoder.getRemoteSupportedSpeeds();
        }
        return speeds;
    }

    /**
     * Stops scanning and disconnects from the Pivo.
     */
    public void disconnect() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        session.inspectStopScan();
        session.disconnect();
    }

    /**
     * Turn the Pivo left.
     */
    public void turnLeft(int speed) {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        session.turn(speed, Direction.LEFT);
    }


    /**
     * Turn the Pivo left with the given speed.
     *
     * @throws UnsupportedSpeedException if the speed is not supported
     */
    public void turnLeft(int speed, int step) throws UnsupportedSpeedException {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        session.turn(speed, Direction.LEFT, step);
    }


    /**
     * Turn the Pivo right.
     */
    public void turnRight(int speed) {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        session.turn(speed, Direction.RIGHT);
    }

    /**
     * Turn the Pivo right with the given speed.
     *
     * @throws UnsupportedSpeedException if the speed is not supported
     */
    public void turnRight(int speed, int step) throws UnsupportedSpeedException {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        session.turn(speed, Direction.RIGHT, step);
    }


    /**
     * Turn the Pivo left with the given speed, using the remote's speeds.
     *
     * @throws UnsupportedSpeedException if the speed is not supported
     */
    public void turnLeftRemote(int speed, int step) throws UnsupportedSpeedException {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        session.turnRemote(speed, Direction.LEFT, step);
    }


    /**
     * Turn the Pivo right with the given speed, using the remote's speeds.
     *
     * @throws UnsupportedSpeedException if the speed is not supported
     */
    public void turnRightRemote(int speed, int step) throws UnsupportedSpeedException {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        session.turnRemote(speed, Direction.RIGHT, step);
    }


    /**
     * Turn the Pivo right continuously with pre setup speed.
     * This method will invoke right rotation command until {@link #stop()} command is invoked.
     */
    public void turnRightContinuously() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        // -1 keeps the Pivo turning until stopped
        session.turn(-1, Direction.RIGHT);
    }

    /**
     * Turn the Pivo right continuously with the given speed.
     *
     * @throws UnsupportedSpeedException if the speed is not supported
     */
    public void turnRightContinuously(int speed) throws UnsupportedSpeedException {
        bleController.inspectTurnRightMovingContinously(speed);
    }

    /**
     * Turn the Pivo left continuously with pre setup speed.
     * This method will invoke left rotation command until {@link #stop()} command is invoked.
     */
    public void turnLeftContinuously() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        // -1 keeps the Pivo turning until stopped
        session.turn(-1, Direction.LEFT);
    }

    /**
     * Turn the Pivo left continuously with the given speed.
     *
     * @throws UnsupportedSpeedException if the speed is not supported
     */
    public void turnLeftContinuously(int speed) throws UnsupportedSpeedException {
        bleController.inspectTurnLeftMovingContinously(speed);
    }


    /**
     * Method to request the battery level of a Pivo.
     */
    public void requestBatteryLevel() {
        bleController.inspectRequestPivoBatteryLevel();
    }

    /**
     * Stop Pivo from moving.
     */
    public void stop() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        if (session.commandEncoder == null) {
            session.disconnect();
        } else {
            // A six-byte command. -81 is 0xAF as a signed byte, the same header used by changeName
            // and enableBypass.
            byte[] command = new byte[6];
            command[0] = 5;
            command[1] = -81;
            command[2] = 0;
            command[3] = 0;
            command[4] = 0;
            command[5] = 0;
            session.sendCommand(command);
            // Cleared only after the command has been handed to sendCommand.
            session.moving = false;
        }
    }


    /**
     * Set Pivo name. Each character is sent as a single byte.
     *
     * @param name - string with Pivo desired name
     */
    public void changeName(String name) {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        // Nothing is sent when the session is not ready or has no connection. A null name throws
        // only once those checks pass.
        if (session.commandEncoder != null && session.isReady() && session.connection != null) {
            int length = name.length();
            // Layout is the 5-byte header followed by one byte per character.
            byte[] command = new byte[length + 5];
            command[0] = 5;
            command[1] = -81;
            command[2] = 127;
            // Lengths above 127 wrap, e.g. 200 is stored as -56.
            command[3] = (byte) length;
            command[4] = 0;
            for (int index = 0; index < name.length(); index++) {
                // Only the low 8 bits of each char are kept, e.g. 'é' (0xE9) becomes -23.
                command[index + 5] = (byte) name.charAt(index);
            }
            session.sendCommand(command);
        }
    }

    /**
     * Method to check if the Pivo is ready to accept commands
     *
     * @return true - indicates that pivo is ready to accept commands
     * false - indicates that pivo is not ready to accept commands
     */
    public boolean isPivoConnected() {
        // This reports isReady. The tracking starts check isConnected instead.
        return bleController.isReady();
    }

    /**
     * Method to get Pivo protocol version.
     *
     * @return Pivo protocol version, "UNKNOWN" if no Pivo is connected
     */
    public String getPivoVersion() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        String version;
        if (session.commandEncoder == null) {
            session.disconnect();
            version = "UNKNOWN";
        } else {
            // E.g. version 2 gives "VERSION_2".
            version = "VERSION_" + session.commandEncoder.version.getVersion();
        }
        return version;
    }


    /**
     * Method to get Pivo protocol Version.
     *
     * @return Pivo protocol Version
     */
    public Version getVersion() {
        return bleController.inspectGetVersion();
    }


    /**
     * Method to get Pivo device Information.
     *
     * @return Pivo deviceInfo, null if no Pivo is connected
     */

    public DeviceInfo getDeviceInfo() {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        DeviceInfo deviceInfo;
        if (session.commandEncoder == null) {
            session.disconnect();
            deviceInfo = null;
        } else {
            deviceInfo = session.deviceInfo;
        }
        return deviceInfo;
    }


    /**
     * Method to enable or disable bypass mode on Pivo devices above version 1.
     *
     * @param enable - true to enable bypass, false to disable it
     */
    public void enableBypass(boolean enable) {
        PivoDeviceSession session = (PivoDeviceSession) bleController;
        CommandEncoder encoder = session.commandEncoder;
        if (encoder == null) {
            session.disconnect();
        } else if (encoder.version.isAboveV1()) {
            byte[] command = new byte[6];
            command[0] = 5;
            command[1] = -81;
            command[2] = 96;
            int mode;
            if (enable) {
                // -96 and -95 are 0xA0 and 0xA1 as signed bytes.
                mode = -96;
            } else {
                mode = -95;
            }
            command[3] = (byte) mode;
            command[4] = 0;
            command[5] = 0;
            session.sendCommand(command);
        }
    }


    /**
     * Method to get list of supported tracking features.
     *
     * @return list of supported tracking features
     */
    public String[] getSupportedTrackingModes() {
        // A fixed list, not queried from the device.
        return new String[]{"Action", "Person", "Horse"};
    }

    /**
     * Method to start action tracking.
     *
     * @param frameMetadata     info about frame rotation, distance from camera, FOV
     * @param initialRoi        initial frame that will be tracked
     * @param image             input image from the camera, closed once tracking has started
     * @param trackingSensitive sensitivity of Pivo servomotors when moving towards updated coordinates
     * @param listener          for obtaining tracking coordinates
     */
    public void startActionTracking(FrameMetadata frameMetadata, final Rect initialRoi, Image image,
                                           PivoSensitivity trackingSensitive,
                                           final ITrackingListener listener) {
        if (image != null && initialRoi != null && listener != null
                && frameMetadata != null && trackingSensitive != null) {
            // Relies on the declaration order of PivoSensitivity. Reordering its constants changes
            // the mapping. Any other ordinal keeps the previous sensitivityMode.
            switch (trackingSensitive.ordinal()) {
                case 0:
                    sensitivityMode = Pace.NONE;
                    break;
                case 1:
                    sensitivityMode = Pace.NORMAL;
                    break;
                case 2:
                    sensitivityMode = Pace.SLOW;
                    break;
                case 3:
                    sensitivityMode = Pace.FAST;
                    break;
                default:
                    break;
            }
            // Metadata and listener are stored even when not connected, and integrateSpeedPlanner
            // reads them later.
            this.frameMetadata = frameMetadata;
            this.outListener = listener;
            if (bleController.isConnected()) {
                Tracker tracker = (Tracker) trackingEngine;
                // Stops the previous run before its worker and fields are replaced.
                tracker.stopTracking();
                tracker.trackingType = Tracking.ACTION;
                tracker.frameMetadata = frameMetadata;
                tracker.initialRoi = initialRoi;
                tracker.hasRoi = true;
                tracker.roiApplied = false;
                tracker.worker = tracker.new Worker();
                tracker.workerThread = new Thread(tracker.worker);
                tracker.worker.setRunning(true);
                tracker.workerThread.start();
                tracker.setListener(mListener);
                // The image is closed only when tracking was started. When not connected, the
                // caller still owns it.
                image.close();
            }

        } else {
            Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
        }
    }


    /**
     * Method to start action tracking.
     *
     * @param frameMetadata     info about frame rotation, distance from camera, FOV
     * @param initialRoi        initial frame that will be tracked
     * @param byteBuffer        input byteBuffer from the camera
     * @param trackingSensitive sensitivity of Pivo servomotors when moving towards updated coordinates
     * @param listener          for obtaining tracking coordinates
     */
    public void startActionTracking(FrameMetadata frameMetadata, final Rect initialRoi, byte[] byteBuffer,
                                           PivoSensitivity trackingSensitive,
                                           final ITrackingListener listener) {
        if (byteBuffer != null && initialRoi != null && listener != null
                && frameMetadata != null && trackingSensitive != null) {
            switch (trackingSensitive.ordinal()) {
                case 0:
                    sensitivityMode = Pace.NONE;
                    break;
                case 1:
                    sensitivityMode = Pace.NORMAL;
                    break;
                case 2:
                    sensitivityMode = Pace.SLOW;
                    break;
                case 3:
                    sensitivityMode = Pace.FAST;
                    break;
                default:
                    break;
            }
            this.frameMetadata = frameMetadata;
            this.outListener = listener;
            if (bleController.isConnected()) {
                Tracker tracker = (Tracker) trackingEngine;
                tracker.stopTracking();
                tracker.trackingType = Tracking.ACTION;
                tracker.frameMetadata = frameMetadata;
                tracker.initialRoi = initialRoi;
                tracker.hasRoi = true;
                tracker.roiApplied = false;
                tracker.worker = tracker.new Worker();
                tracker.workerThread = new Thread(tracker.worker);
                tracker.worker.setRunning(true);
                tracker.workerThread.start();
                tracker.setListener(mListener);
            }
        } else {
            Log.e(TAG, "startActionTracking() ->  Some of the arguments you're sending is null.");
        }
    }


    /**
     * Method to start person tracking.
     *
     * @param frameMetadata     info about frame rotation, distance from camera, FOV
     * @param image             input image from the camera, closed once tracking has started
     * @param trackingSensitive sensitivity of Pivo servomotors when moving towards updated coordinates
     * @param listener          - for obtaining tracking coordinates
     */
    public void starPersonTracking(FrameMetadata frameMetadata, Image image,
                                          PivoSensitivity trackingSensitive,
                                          final ITrackingListener listener) {
        if (image != null && frameMetadata != null && listener != null && trackingSensitive != null) {
            switch (trackingSensitive.ordinal()) {
                case 0:
                    sensitivityMode = Pace.NONE;
                    break;
                case 1:
                    sensitivityMode = Pace.NORMAL;
                    break;
                case 2:
                    sensitivityMode = Pace.SLOW;
                    break;
                case 3:
                    sensitivityMode = Pace.FAST;
                    break;
                default:
                    break;
            }
            this.frameMetadata = frameMetadata;
            this.outListener = listener;
            if (bleController.isConnected()) {
                Tracker tracker = (Tracker) trackingEngine;
                // Holding the tracker lock keeps the teardown and rebuild from interleaving with
                // other code that locks it.
                synchronized (tracker) {
                    tracker.stopTracking();
                    tracker.trackingType = Tracking.PERSON;
                    tracker.frameMetadata = frameMetadata;
                    tracker.inferenceThread = new HandlerThread("inference");
                    // The HandlerThread must be started before getLooper, which returns null for a
                    // thread that is not alive.
                    tracker.inferenceThread.start();
                    tracker.inferenceHandler = new Handler(tracker.inferenceThread.getLooper());
                    tracker.worker = tracker.new Worker();
                    tracker.workerThread = new Thread(tracker.worker);
                    tracker.worker.setRunning(true);
                    tracker.workerThread.start();
                    tracker.configure(frameMetadata);
                    tracker.setListener(mListener);
                    // Inference starts last, after the handler, worker, configuration and listener
                    // are in place.
                    tracker.startInference();
                    image.close();
                }
            }
        } else {
            Log.e(TAG, "starPersonTracking() -> Some of the arguments you're sending is null.");
        }
    }

    /**
     * Method to start person tracking.
     *
     * @param frameMetadata     info about frame rotation, distance from camera, FOV
     * @param byteBuffer        input byteBuffer from the camera
     * @param trackingSensitive sensitivity of Pivo servomotors when moving towards updated coordinates
     * @param listener          - for obtaining tracking coordinates
     */
    public void starPersonTracking(FrameMetadata frameMetadata,
                                          byte[] byteBuffer, PivoSensitivity trackingSensitive,
                                          final ITrackingListener listener) {
        if (byteBuffer != null && frameMetadata != null && listener != null && trackingSensitive != null) {
            switch (trackingSensitive.ordinal()) {
                case 0:
                    sensitivityMode = Pace.NONE;
                    break;
                case 1:
                    sensitivityMode = Pace.NORMAL;
                    break;
                case 2:
                    sensitivityMode = Pace.SLOW;
                    break;
                case 3:
                    sensitivityMode = Pace.FAST;
                    break;
                default:
                    break;
            }
            this.frameMetadata = frameMetadata;
            this.outListener = listener;
            if (bleController.isConnected()) {
                Tracker tracker = (Tracker) trackingEngine;
                synchronized (tracker) {
                    tracker.stopTracking();
                    tracker.trackingType = Tracking.PERSON;
                    tracker.frameMetadata = frameMetadata;
                    tracker.inferenceThread = new HandlerThread("inference");
                    tracker.inferenceThread.start();
                    tracker.inferenceHandler = new Handler(tracker.inferenceThread.getLooper());
                    tracker.worker = tracker.new Worker();
                    tracker.workerThread = new Thread(tracker.worker);
                    tracker.worker.setRunning(true);
                    tracker.workerThread.start();
                    tracker.configure(frameMetadata);
                    tracker.setListener(mListener);
                    tracker.startInference();
                }
            }

        } else {
            Log.e(TAG, "starPersonTracking() -> Some of the arguments you're sending is null.");
        }
    }




    /**
     * Method to start horse tracking.
     *
     * @param frameMetadata     info about frame rotation, distance from camera, FOV
     * @param image             input image from the camera, closed once tracking has started
     * @param trackingSensitive sensitivity of Pivo servomotors when moving towards updated coordinates
     * @param listener          - for obtaining tracking coordinates
     */

    public void startHorseTracking(FrameMetadata frameMetadata, Image image, PivoSensitivity trackingSensitive,
                                          final ITrackingListener listener) {
        if (image != null && listener != null && frameMetadata != null && trackingSensitive != null) {
            switch (trackingSensitive.ordinal()) {
                case 0:
                    sensitivityMode = Pace.NONE;
                    break;
                case 1:
                    sensitivityMode = Pace.NORMAL;
                    break;
                case 2:
                    sensitivityMode = Pace.SLOW;
                    break;
                case 3:
                    sensitivityMode = Pace.FAST;
                    break;
                default:
                    break;
            }
            this.frameMetadata = frameMetadata;
            this.outListener = listener;
            if (bleController.isConnected()) {
                Tracker tracker = (Tracker) trackingEngine;
                synchronized (tracker) {
                    tracker.stopTracking();
                    tracker.trackingType = Tracking.HORSE;
                    tracker.frameMetadata = frameMetadata;
                    tracker.inferenceThread = new HandlerThread("inference");
                    tracker.inferenceThread.start();
                    tracker.inferenceHandler = new Handler(tracker.inferenceThread.getLooper());
                    tracker.worker = tracker.new Worker();
                    tracker.workerThread = new Thread(tracker.worker);
                    tracker.worker.setRunning(true);
                    tracker.workerThread.start();
                    tracker.configure(frameMetadata);
                    tracker.setListener(mListener);
                    tracker.startInference();
                    image.close();
                }
            }

        } else {
            Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
        }
    }


    /**
     * Method to start horse tracking.
     *
     * @param frameMetadata     info about frame rotation, distance from camera, FOV
     * @param byteBuffer        input byteBuffer from the camera
     * @param trackingSensitive sensitivity of Pivo servomotors when moving towards updated coordinates
     * @param listener          - for obtaining tracking coordinates
     */

    public void startHorseTracking(FrameMetadata frameMetadata, byte[]
            byteBuffer, PivoSensitivity trackingSensitive,
                                          final ITrackingListener listener) {
        if (byteBuffer != null && listener != null && frameMetadata != null && trackingSensitive != null) {
            switch (trackingSensitive.ordinal()) {
                case 0:
                    sensitivityMode = Pace.NONE;
                    break;
                case 1:
                    sensitivityMode = Pace.NORMAL;
                    break;
                case 2:
                    sensitivityMode = Pace.SLOW;
                    break;
                case 3:
                    sensitivityMode = Pace.FAST;
                    break;
                default:
                    break;
            }
            this.frameMetadata = frameMetadata;
            this.outListener = listener;
            if (bleController.isConnected()) {
                Tracker tracker = (Tracker) trackingEngine;
                // Unlike the Image overload, this one does not hold the tracker lock while
                // rebuilding.
                tracker.stopTracking();
                tracker.trackingType = Tracking.HORSE;
                tracker.frameMetadata = frameMetadata;
                tracker.inferenceThread = new HandlerThread("inference");
                tracker.inferenceThread.start();
                tracker.inferenceHandler = new Handler(tracker.inferenceThread.getLooper());
                tracker.worker = tracker.new Worker();
                tracker.workerThread = new Thread(tracker.worker);
                tracker.worker.setRunning(true);
                tracker.workerThread.start();
                tracker.configure(frameMetadata);
                tracker.setListener(mListener);
                tracker.startInference();
            }

        } else {
            Log.e(TAG, "startHorseTracking() -> Some of the arguments you're sending is null.");
        }
    }


    /**
     * Method to stop ongoing tracking.
     */
    public void stopTracking() {
        ((Tracker) trackingEngine).stopTracking();
    }


    /**
     * Method to update frame while tracking is active.
     *
     * @param image         - input image frame from camera or other source
     * @param frameMetadata - info about frame rotation, distance from camera, FOV
     */
    public void updateTrackingFrame(Image image, FrameMetadata frameMetadata) {
        // Frames are dropped silently while not connected. The metadata is stored only when a
        // frame is forwarded.
        if (image == null) {
            Log.e(TAG, "updateTrackingFrame()-> Image object is null");
            return;
        }
        if (bleController.isConnected()) {
            this.frameMetadata = frameMetadata;
            ((Tracker) trackingEngine).updateTrackingFrame(image, frameMetadata);
        }
    }


    /**
     * Method to update frame while tracking is active.
     *
     * @param byteBuffer    - input byteBuffer frame from camera or other source
     * @param frameMetadata - info about frame rotation, distance from camera, FOV
     */
    public void updateTrackingFrame(byte[] byteBuffer, FrameMetadata frameMetadata) {
        if (byteBuffer == null) {
            Log.e(TAG, "updateTrackingFrame()-> Image object is null");
            return;
        }
        if (bleController.isConnected()) {
            this.frameMetadata = frameMetadata;
            ((Tracker) trackingEngine).updateTrackingFrame(byteBuffer, frameMetadata);
        }
    }

    /**
     * Internal relay between the tracker and the caller's listener. Each box is reported twice,
     * first as a display rect and then in raw coordinates, and then drives the speed planner.
     */
    private ITrackingListener mListener = new ITrackingListener() {
        @Override
        public void onTracking(int left, int top, int width, int height, int rotation, int displayRotation) {
            Rect rect = new Rect(left, top, left + width, top + height);
            BoundingBoxOverlay source = ((Tracker) trackingEngine).overlay;
            if (source != null) {
                // sourceRect must be set before computeDisplayRect so the display rect reflects
                // this frame.
                source.sourceRect = rect;
            }
            if (((Tracker) trackingEngine).overlay != null) {
                outListener.onTracking(((Tracker) trackingEngine).overlay.computeDisplayRect());
            }

            outListener.onTracking(left, top, width, height, rotation, displayRotation);
            // update speed
            integrateSpeedPlanner(new Rect(left, top, left + width, top + height),
                    rotation, displayRotation);
        }

        @Override
        public void onClear() {
            outListener.onClear();
        }

    };


    /**
     * Feeds each tracked box to the shared SpeedPlanner. It first sets the pace limits for the
     * current distance and device version, then adjusts speed along the axis chosen by orientation
     * and rotation. It reads frameMetadata, so it must only run after a start or update call has
     * stored one.
     */
    private void integrateSpeedPlanner(Rect objectRect, int rotation, int displayRotation) {
        SpeedPlanner estimator = SpeedPlanner.getInstance();
        estimator.forward = frameMetadata.forward;
        estimator.pace = sensitivityMode;
        estimator.rotation = frameMetadata.rotation;
        estimator.portrait = frameMetadata.portrait;
        estimator.alignment = Alignment.MIDDLE;
        estimator.frameWidth = rotation;
        estimator.frameHeight = displayRotation;
        // The object center, e.g. left 100 and width 50 give x = 125.
        PointF midPoint = new PointF((float) objectRect.left + (float) objectRect.width() / 2, (float) objectRect.top + (float) objectRect.height() / 2);
        // NONE stops the motor and returns before the table, anchor or offset is touched.
        if (estimator.pace.equals(Pace.NONE)) {
            estimator.controller.stopMoving();
            return;
        }
        SpeedTable table = estimator.speedTable;
        double distance = estimator.distance;
        Pace pace = estimator.pace;
        Version version = estimator.controller.inspectGetVersion();
        table.distance = distance;
        // The Pace constants are shared, mutable state. Each call rewrites the limits for all
        // three paces, not just the active one, and every Pace user sees the change. A version
        // that is neither 0 nor above 0 leaves the table as the last call left it.
        if (version.getVersion() == 0) {
            // pace limits depend on the distance range
            if (table.distance < 2.0) {
                Pace.FAST.minIndex = 0;
                Pace.FAST.maxIndex = 4;
                Pace.FAST.speedFactor = 2.8F;
                Pace.FAST.deadZone = 0.5F;
                Pace.NORMAL.minIndex = 0;
                Pace.NORMAL.maxIndex = 5;
                Pace.NORMAL.speedFactor = 1.8F;
                Pace.NORMAL.deadZone = 0.4F;
                Pace.SLOW.minIndex = 1;
                Pace.SLOW.maxIndex = 6;
                Pace.SLOW.speedFactor = 1.0F;
                Pace.SLOW.deadZone = 0.4F;
            } else if (!(table.distance < 3.0)) {
                Pace.FAST.minIndex = 1;
                Pace.FAST.maxIndex = 6;
                Pace.FAST.speedFactor = 2.4F;
                Pace.FAST.deadZone = 0.6F;
                Pace.NORMAL.minIndex = 1;
                Pace.NORMAL.maxIndex = 6;
                Pace.NORMAL.speedFactor = 1.8F;
                Pace.NORMAL.deadZone = 0.5F;
                Pace.SLOW.minIndex = 2;
                Pace.SLOW.maxIndex = 7;
                Pace.SLOW.speedFactor = 1.0F;
                Pace.SLOW.deadZone = 0.5F;
            } else {
                Pace.FAST.minIndex = 1;
                Pace.FAST.maxIndex = 5;
                Pace.FAST.speedFactor = 2.6F;
                Pace.FAST.deadZone = 0.5F;
                Pace.NORMAL.minIndex = 1;
                Pace.NORMAL.maxIndex = 6;
                Pace.NORMAL.speedFactor = 1.8F;
                Pace.NORMAL.deadZone = 0.4F;
                Pace.SLOW.minIndex = 1;
                Pace.SLOW.maxIndex = 7;
                Pace.SLOW.speedFactor = 1.0F;
                Pace.SLOW.deadZone = 0.4F;
            }
            table.deadZone = pace.deadZone;
            table.speedFactor = pace.speedFactor;
            table.minIndex = pace.minIndex;
            table.maxIndex = pace.maxIndex;
            float[] speeds = table.speeds;
            // maxIndex reaches 7, so speeds needs at least 8 entries or this read throws.
            table.upperBound = speeds[table.maxIndex];
            table.lowerBound = speeds[table.minIndex];
            // lowerBound is read at minIndex and upperBound at maxIndex, so range is the speed at
            // the low index minus the speed at the high index.
            table.range = table.lowerBound - table.upperBound;
        } else if (version.isAboveV0()) {
            // pace limits depend on the distance range
            if (table.distance < 2.0) {
                Pace.FAST.speedFactor = 2.8F;
                Pace.FAST.deadZone = 0.4F;
                Pace.FAST.minSeconds = 5.0F;
                Pace.FAST.maxSeconds = 40.0F;
                Pace.NORMAL.speedFactor = 1.8F;
                Pace.NORMAL.deadZone = 0.4F;
                Pace.NORMAL.minSeconds = 5.0F;
                Pace.NORMAL.maxSeconds = 60.0F;
                Pace.SLOW.speedFactor = 1.0F;
                Pace.SLOW.deadZone = 0.4F;
                Pace.SLOW.minSeconds = 10.0F;
                Pace.SLOW.maxSeconds = 140.0F;
            } else if (table.distance < 3.0) {
                Pace.FAST.speedFactor = 2.6F;
                Pace.FAST.deadZone = 0.4F;
                Pace.FAST.minSeconds = 8.0F;
                Pace.FAST.maxSeconds = 80.0F;
                Pace.NORMAL.speedFactor = 1.8F;
                Pace.NORMAL.deadZone = 0.4F;
                Pace.NORMAL.minSeconds = 8.0F;
                Pace.NORMAL.maxSeconds = 90.0F;
                Pace.SLOW.speedFactor = 1.0F;
                Pace.SLOW.deadZone = 0.4F;
                Pace.SLOW.minSeconds = 12.0F;
                Pace.SLOW.maxSeconds = 170.0F;
            } else {
                Pace.FAST.speedFactor = 2.4F;
                Pace.FAST.deadZone = 0.5F;
                Pace.FAST.minSeconds = 10.0F;
                Pace.FAST.maxSeconds = 120.0F;
                Pace.NORMAL.speedFactor = 1.8F;
                Pace.NORMAL.deadZone = 0.5F;
                Pace.NORMAL.minSeconds = 11.0F;
                Pace.NORMAL.maxSeconds = 240.0F;
                Pace.SLOW.speedFactor = 1.0F;
                Pace.SLOW.deadZone = 0.5F;
                Pace.SLOW.minSeconds = 14.0F;
                Pace.SLOW.maxSeconds = 200.0F;
            }
            table.deadZone = pace.deadZone;
            table.speedFactor = pace.speedFactor;
            // From version 1 on, the limits are seconds per round rather than table indexes.
            // minIndex and maxIndex are left as they were.
            table.lowerBound = pace.minSeconds;
            // Worked example for FAST below 2.0: 180 / 5 = 36, and range = 36 - 180 / 40 = 31.5.
            // Both values come from the Pace constant just rewritten above, so the write must stay
            // before these reads.
            table.angularRate = 180.0F / table.lowerBound;
            // A maxSeconds of zero would make range infinite. Every branch above sets it to 40 or
            // more.
            table.range = table.angularRate - 180.0F / pace.maxSeconds;
        }
        // The offset is the frame center minus the object center. It is positive when the object
        // lies left of or above the center.
        PointF offset = new PointF(estimator.getFrameCenter().x - midPoint.x, estimator.getFrameCenter().y - midPoint.y);
        // A zero anchor is read as "not yet set". An object centered exactly at (0, 0) would also
        // be taken as the new anchor.
        if (estimator.anchorPoint.equals(new PointF(0.0F, 0.0F))) {
            estimator.anchorPoint = midPoint;
        }
        if (estimator.portrait) {
            // Odd rotations (1, 3) fall through to the last call on frameWidth. Java's % keeps the
            // sign, so -1 % 2 is -1, and a negative odd rotation is handled here as even.
            if (estimator.rotation % 2 != 1) {
                estimator.adjustSpeed(midPoint, estimator.frameHeight, offset.y, false);
                return;
            }
        } else if (estimator.rotation % 2 != 1) {
            estimator.adjustSpeed(midPoint, estimator.frameHeight, offset.x, true);
            return;
        }
        // Reached for any odd rotation, portrait or landscape, always using the x offset.
        estimator.adjustSpeed(midPoint, estimator.frameWidth, offset.x, true);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
