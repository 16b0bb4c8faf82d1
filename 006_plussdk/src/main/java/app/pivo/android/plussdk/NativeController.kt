/*
 * Turns tracked target points from camera frames into Pivo rotation commands through the
 * native_controller library. initConfig must run before anything else: it reads the connected
 * device category, creates the native controller once, applies PID, speed and dead-zone settings
 * from PivoConfigulation, and leaves dispatching paused. setMetadata records camera facing,
 * rotation and frame size. track uses these to normalize each point before asking followTarget for
 * a MultiMovement. onReady, the Callback entry point, turns per-axis speed, direction and degree
 * into PivoSdk turn calls, using both axes for PivoPodX and only pan otherwise.
 */
package app.pivo.android.plussdk

import android.content.Context
import android.graphics.PointF
import android.util.Log
import android.util.Size

import app.pivo.android.basicsdk.PivoSdk
import app.pivo.android.plussdk.controller.ControlTracker
import app.pivo.android.plussdk.controller.PivoConfigulation
import app.pivo.android.plussdk.controller.SensitivityConfiguration
import app.pivo.android.plussdk.controller.model.Movement
import app.pivo.android.plussdk.controller.model.MultiMovement
import app.pivo.android.plussdk.controller.model.MultiMovingDirection
import app.pivo.android.plussdk.controller.model.SensitivityValue
import app.pivo.android.plussdk.controller.model.TrackingType
import app.pivo.android.plussdk.tracking.FrameMetadata
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SpeedUnit

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

class NativeController: ControlTracker, Callback {
    private val TAG = javaClass.simpleName
    // Support Legacy Controller
    private var isLagecyController = false
    /**
     * Set after the first createController, so later initConfig calls reuse the same native
     * controller; track ignores points until it is true.
     */
    private var isCreateController = false
    /**
     * While true, track drops every incoming point.
     */
    private var isUpdatingSetting = false
    /**
     * Becomes true only when the connected device is a PivoPodX; it selects 2D sensitivity and
     * mixed-direction turning.
     */
    private var isAllowedMultiMovement = false
    private var plusSdk: PivoPlusSdk? = null
    private var configuration: PivoConfigulation? = null
    private var deviceController : PivoDeviceCategory? = null
    /**
     * Serializes library loading and controller creation.
     */
    private val lock = Any()
    var frontCamera = true
    var trackingType = TrackingType.BODY
    var zoomScale = 1f
    var frameSize = Size(1280, 720)
    var sensitivityValue = SensitivityValue.NORMAL
    /**
     * Rotation index taken from FrameMetadata; odd values (1, 3) are treated as portrait.
     */
    var orientation: Int = 0
    var isOrientationLocked = false
    var isPredictiveFollowOn = false
    /**
     * Set on every initConfig; getAndSet in track makes resumeDispatching run once, on the first
     * point after each start.
     */
    private val pauseTracking = AtomicBoolean(false)

    // Load lib
    init {
        // A missing library is only logged, so construction still succeeds, but every external
        // call below needs it loaded.
        try {
            synchronized(lock) {
                System.loadLibrary("native_controller")
                Log.i("NativeController","native_controller detected")
            }
        } catch (e: UnsatisfiedLinkError) {
            Log.e("NativeController","native_controller not detected")
        }
    }

    override fun track(movement: Movement) {}

    fun initConfig(context: Context, sensitivityValue: SensitivityValue, trackingType: TrackingType) {
        try {
            // With no device info, deviceController stays null and multi-movement is not enabled.
            val deviceInfo: DeviceInfo? = PivoSdk.getInstance().getDeviceInfo()
            deviceController = deviceInfo?.pivoCategory
            plusSdk = PivoPlusSdk.getInstance()
            configuration = PivoConfigulation(context)

            this.sensitivityValue = sensitivityValue
            this.trackingType = trackingType

            if (deviceController is PivoDeviceCategory.PivoPodX) {
                isAllowedMultiMovement = true
            }

            configuration?.initConfig(sensitivityValue, trackingType)
            val sensitivityConfiguration: SensitivityConfiguration? = configuration?.getSensitivityConfig()

            // Horizontal speeds come from the SDK's supported list, the vertical list is empty,
            // and the unit code is 0 (seconds per round).
            if (!isCreateController) {
                synchronized(lock){
                    createController(plusSdk!!.getSupportedSpeeds(), intArrayOf(), getSpeedType(SpeedUnit.SEC_PER_ROUND))
                    isCreateController = true
                }
            }
            // Every start begins paused; track resumes dispatching on the first tracked point.
            pauseDispatching()
            pauseTracking.set(true)

            // Only the horizontal PD gains are passed; ki is fixed at 0, so the integral term is
            // off.
            sensitivityConfiguration?.let { config ->
                updatePIDParams(config.getHPDValues().kp, 0f, config.getHPDValues().kd)

                // Minimum and maximum speeds are truncated to Int; PodX gets both the pan and tilt
                // ranges, other devices get pan only.
                configuration?.getSensitivityConfig()?.let {
                    if (isAllowedMultiMovement) {
                        update2DSensitivity(
                            it.getHPDValues().minSpeed.toInt(),
                            it.getHPDValues().maxSpeed.toInt(),
                            it.getVPDValues().minSpeed.toInt(),
                            it.getVPDValues().maxSpeed.toInt()
                        )
                    } else {
                        updateSensitivity(
                            it.getHPDValues().minSpeed.toInt(),
                            it.getHPDValues().maxSpeed.toInt()
                        )
                    }
                }
            }

            // Dead zone of 5% around the center on both axes. The horizontal minimum speed is the
            // last entry of the supported-speed list, and the vertical minimum is 0.
            updateThreshold(
                CENTER_H_THRESHOLD,
                CENTER_V_THRESHOLD,
                plusSdk!!.getSupportedSpeeds().last(),
                0
            )
        } catch (e: Exception) {
            // Any failure is logged rather than rethrown, so fields assigned before it keep their
            // new values.
            e.printStackTrace()
            Log.e(TAG, "Failed to initConfig")
        }
    }

    fun track(currentPoint: PointF) {
        if (!isCreateController || isUpdatingSetting) return
        val normalizedCenterPos = getNormalizedCenterPoint(currentPoint.x, currentPoint.y,
            orientation)

        // Aims the target at the exact frame center on every call.
        updateAlignment(0.5f, 0.5f)
        // Receives the normalized [0,1] point and returns speed, direction and degree for each
        // axis.
        val movement = followTarget(normalizedCenterPos.x, normalizedCenterPos.y)
        if (isLagecyController) {
            // Call Legacy API
            if (isAllowedMultiMovement) {
                rotateToMultiDirection(movement)
            } else {
                rotateHorizontally(movement.hDirection, movement.hSpeed.toInt())
            }
        } else {
            // The controller is created in the paused state; resume dispatching once tracking starts
            if (pauseTracking.getAndSet(false)) resumeDispatching()
        }
    }

    fun setMetadata(metadata: FrameMetadata) {
        frontCamera = metadata.isFrontCamera
        orientation = metadata.rotation
        isOrientationLocked = metadata.isOrientationLocked
        // Odd rotations give a portrait frame, even ones a landscape frame: metadata of 1280x720
        // with rotation 1 becomes Size(720, 1280) with updateOrientation(true), and with rotation
        // 0 it becomes Size(1280, 720).
        if (orientation % 2 == 1) {
            frameSize = Size(min(metadata.height,metadata.width), max(metadata.height,
                metadata.width))
            updateOrientation(true)
        } else {
            frameSize = Size(max(metadata.height,metadata.width), min(metadata.height,
                metadata.width))
            updateOrientation(false)
        }
    }

    /**
     * The direction is adjusted for camera facing through mapToMultiMovement(frontCamera) and
     * converted to the SDK enum; speeds are truncated to Int.
     */
    private fun rotateToMultiDirection(movement: MultiMovement) {
        PivoSdk.getInstance().turn(
            movement.mapToMultiMovement(frontCamera).toSDKType(),
            movement.hSpeed.toInt(),
            movement.hRotationDegree,
            movement.vSpeed.toInt(),
            movement.vRotationDegree
        )
    }

    fun MultiMovingDirection.toSDKType(): MixedDirection {
        // The when has no else branch, so it covers every MultiMovingDirection constant one to
        // one.
        return when (this) {
            MultiMovingDirection.LEFT_DOWN -> MixedDirection.LEFT_DOWN
            MultiMovingDirection.LEFT_UP -> MixedDirection.LEFT_UP
            MultiMovingDirection.RIGHT_DOWN -> MixedDirection.RIGHT_DOWN
            MultiMovingDirection.RIGHT_UP -> MixedDirection.RIGHT_UP
        }
    }

    private fun rotateHorizontally(direction: Int, outputSpeed: Int) {
        // -1 turns left, 1 turns right, and any other value stops the device; each turn uses a
        // fixed 40-degree step.
        when (direction) {
            -1 -> PivoSdk.getInstance().turnLeft(40, outputSpeed)
             1 -> PivoSdk.getInstance().turnRight(40, outputSpeed)
             else -> PivoSdk.getInstance().stop()
        }
    }

    // Return (x,y) in range [0,1] when device is landscape. Center is (0.5, 0.5)
    private fun getNormalizedCenterPoint(centerx: Float, centery: Float, deviceOrientation: Int): PointF {
        return when (deviceOrientation) {
            0, 2 -> {
                // With the orientation locked, the axes are swapped and scaled by the opposite
                // frame sides. For example, rotation 0, back camera, frame 1280x720 and point
                // (180, 320) give x = 1 - 180/720 = 0.75 and y = 320/1280 = 0.25, which returns
                // (0.25, 0.75).
                if (isOrientationLocked) {
                    var x = 0f
                    var y = 0f
                    // Rotation 2 mirrors the axes opposite to rotation 0, and the camera facing
                    // decides which axis is flipped.
                    if (deviceOrientation == 2) {
                        x = centerx / frameSize.height
                        y = if (frontCamera) centery / frameSize.width
                        else 1 - centery / frameSize.width
                    } else {
                        x = 1 - centerx / frameSize.height
                        y = if (frontCamera) 1 - centery / frameSize.width
                        else centery / frameSize.width
                    }
                    PointF(y, x)
                } else {
                    PointF(centerx / frameSize.width, centery / frameSize.height)
                }
            }
            1 ->   // 90 degree rotation
                PointF(centerx / frameSize.width, centery / frameSize.height)
            3 ->   // 270 degree rotation: x is mirrored
                PointF(1 - centerx / frameSize.width, centery / frameSize.height)
            else ->
                PointF(centerx / frameSize.width, centery / frameSize.height)
        }
    }

    /**
     * PodX devices get a combined pan-and-tilt turn. Other devices get only a horizontal turn,
     * where hDirection 1 turns right and any other value turns left; the vertical values are
     * ignored.
     */
    override fun onReady(hSpeed: Float, hDirection: Int, hDegree: Int,
                         vSpeed: Float, vDirection: Int, vDegree: Int) {
        val deviceInfo: DeviceInfo? = PivoSdk.getInstance().getDeviceInfo()
        if (deviceInfo?.pivoCategory != null &&
            PivoSdk.getInstance().getDeviceInfo()!!.pivoCategory is PivoDeviceCategory.PivoPodX) {
            PivoSdk.getInstance().turn(
                getMixedDirection(hDirection, vDirection),
                hSpeed.toInt(),
                hDegree,
                vSpeed.toInt(),
                vDegree
            )
        } else if (getHDirection(hDirection) == HorizontalDirection.RIGHT) {
            PivoSdk.getInstance().turnRight(hDegree, hSpeed.toInt())
        } else {
            PivoSdk.getInstance().turnLeft(hDegree, hSpeed.toInt())
        }
    }

    companion object {
        // Threshold in percentage of the frame, measured from the center
        private const val CENTER_H_THRESHOLD = 0.05f // +- 5%
        private const val CENTER_V_THRESHOLD = 0.05f
        const val DEFAULT_HORIZONTAL_ROTATION_ANGLE = 40
        const val DEFAULT_VERTICAL_ROTATION_ANGLE = 30
    }

    // Native call
    external fun createController(horizontalSpeeds: IntArray, verticalSpeeds: IntArray, speedUnit: Int)
    external fun pauseDispatching()
    external fun resumeDispatching()
    external fun followTarget(x: Float, y: Float): MultiMovement
    external fun updateSensitivity(from: Int, to: Int)
    external fun update2DSensitivity(hFrom: Int, hTo: Int, vFrom: Int, vTo: Int)
    external fun updatePIDParams(kp: Float, ki: Float, kd: Float)
    external fun updateZoom(zoom: Float)
    /**
     * Fed by setMetadata, with true for odd rotation values.
     */
    external fun updateOrientation(isPortrait: Boolean)
    external fun releaseController()
    external fun updateAlignment(horizontal: Float, vertical: Float)
    /**
     * Thresholds are fractions of the frame measured from the center, as CENTER_H_THRESHOLD shows.
     */
    external fun updateThreshold( hThreshold: Float, vThreshold: Float,
                                  hMinSpeed: Int,
                                  vMinSpeed: Int)

    private fun getMixedDirection(hDirection: Int, vDirection: Int):MixedDirection {
        // Horizontal 1 means right and -1 means left; vertical 2 means up and -2 means down. Any
        // other vertical value falls back to UP, and any other horizontal value gives LEFT_UP, so
        // (1, -2) gives RIGHT_DOWN and (0, 2) gives LEFT_UP.
        return when (hDirection) {
            1 -> when (vDirection) {
                2 -> MixedDirection.RIGHT_UP
                -2 -> MixedDirection.RIGHT_DOWN
                else -> MixedDirection.RIGHT_UP
            }
            -1 -> when (vDirection) {
                2 -> MixedDirection.LEFT_UP
                -2 -> MixedDirection.LEFT_DOWN
                else -> MixedDirection.LEFT_UP
            }
            else -> MixedDirection.LEFT_UP
        }
    }

    private fun getHDirection(direction: Int): HorizontalDirection {
        // Only 1 maps to RIGHT; 0, -1 and any other value map to LEFT.
        return when (direction) {
            1 -> HorizontalDirection.RIGHT
            else -> HorizontalDirection.LEFT
        }
    }

    /**
     * Encodes the unit for createController: 0 for seconds per round, 1 for any other SpeedUnit.
     */
    private fun getSpeedType(speedUnit: SpeedUnit): Int =
        if (speedUnit == SpeedUnit.SEC_PER_ROUND) 0 else 1
}
