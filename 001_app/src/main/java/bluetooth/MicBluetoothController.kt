/*
 * Drives pairing and unpairing of one Bluetooth headset by MAC address and reports progress
 * through a PairingHandler. pair registers a broadcast receiver, then does one of three things:
 * reports an existing connection, asks the headset proxy to connect an already bonded device, or
 * starts bonding. Bond results come back later through handleBondState. The target device and
 * handler are shared state read by the receiver and both profile listeners, so targetDevice must
 * be set before any of them run. disconnect clears the handler and receiver first, then drops the
 * A2DP link only if the headset is connected.
 */
package bluetooth

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.pivo.android.sdk.util.LogUtil

@SuppressLint("MissingPermission")
class MicBluetoothController(private val context: Application) {

    internal val logger = LogUtil.tag("MicBluetoothController")
    internal val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Set by pair, connectToDevice and disconnect; reading it before then throws, which isTarget
     * avoids by checking isInitialized.
     */
    internal lateinit var targetDevice: BluetoothDevice
    /**
     * Null after disconnect, so late callbacks from the listeners or receiver are silently
     * dropped.
     */
    internal var listener: PairingHandler? = null
    private val receiver = BluetoothReceiver(this)
    private val profileListener = HeadsetServiceListener(this)

    /** The profile state is adapter-wide, so a target that is not bonded cannot be the connected headset. */
    internal fun isHeadsetConnected(): Boolean {
        return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED &&
            targetDevice.bondState == BluetoothDevice.BOND_BONDED
    }

    /**
     * Not the negation of isHeadsetConnected: in connecting or disconnecting states both return
     * false, and this one ignores which device is involved.
     */
    internal fun isHeadsetDisconnected(): Boolean {
        return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED
    }

    /** Connects the headset profile of a bonded device again. */
    internal fun connectToDevice(macAddress: String) {
        targetDevice = adapter.getRemoteDevice(macAddress)
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET)
    }

    internal fun disconnect(macAddress: String) {
        // Cleared first so that no pairing callbacks reach the old caller once unpairing starts.
        listener = null
        unregisterReceiver()
        targetDevice = adapter.getRemoteDevice(macAddress)
        // With no connected, bonded target there is no A2DP link to drop, so no proxy is
        // requested.
        if (!isHeadsetConnected()) return
        adapter.getProfileProxy(context, A2dpServiceListener(this), BluetoothProfile.A2DP)
    }

    internal fun pair(macAddress: String, handler: PairingHandler) {
        listener = handler
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }.also {
                // On API 33 and later the platform call takes the not-exported flag directly;
                // earlier versions go through ContextCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, it, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    ContextCompat.registerReceiver(context, receiver, it, ContextCompat.RECEIVER_NOT_EXPORTED)
                }
            }

            when {
                adapter.isEnabled -> {
                    // getRemoteDevice throws on a malformed address, and that is reported as a
                    // failed pairing.
                    try {
                        targetDevice = adapter.getRemoteDevice(macAddress)
                    } catch (e: Exception) {
                        logger.d(e, "pair - adapter.getRemoteDevice fail")
                        handler.failPairing()
                        return
                    }

                    when {
                        BluetoothAdapter.checkBluetoothAddress(macAddress) && targetDevice != null -> {
                            when {
                                isHeadsetConnected() -> {
                                    logger.d("pair - already connected isAlreadyConnected - onConnectionCompleted")
                                    handler.startConnect()
                                }
                                else -> {
                                    // Bonded but not connected: the headset proxy's listener
                                    // connects it and reports the outcome.
                                    val isBonded = adapter.bondedDevices.any { it.address == targetDevice.address }
                                    when {
                                        isBonded -> {
                                            logger.d("pair - already connected isAlreadyConnected - connectDevice")
                                            adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET)
                                        }
                                        else -> {
                                            logger.d("pair - bond start")
                                            // The bonding result arrives later as
                                            // ACTION_BOND_STATE_CHANGED and is handled by
                                            // handleBondState.
                                            targetDevice.createBond()
                                        }
                                    }
                                }

                            }
                        }
                        else -> {
                            logger.d("pair - FailedGetDevice")
                            handler.failPairing()
                            return
                        }
                    }
                }
                else -> {
                    logger.d("pair - onBluetoothTurnOnRequired")
                    handler.failPairing()
                    return
                }
            }
        } else {
            logger.d("pair - NoBluetoothSupported")
            handler.failPairing()
            return
        }
    }

    internal fun unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            logger.e(e, "unRegistReceiver")
        }
    }

    /** Whether a broadcast's device is the one being paired; other devices' broadcasts are ignored. */
    internal fun isTarget(device: BluetoothDevice?) = ::targetDevice.isInitialized && device?.address == targetDevice.address

    internal fun handleBondState(device: BluetoothDevice) {
        if (!isTarget(device)) return
        logger.d("onBondStateChanged - bondState : ${device.bondState}")
        // BONDING leaves the handler untouched while the bond is in progress, and BONDED triggers
        // startConnect. Any other state, such as NONE after a rejected or failed bond, is reported
        // as a timeout.
        when (device.bondState) {
            BluetoothDevice.BOND_BONDED -> {
                listener?.startConnect()
            }
            BluetoothDevice.BOND_BONDING -> {
                return
            }
            else -> {
                listener?.onConnectionTimeout()
            }

        }
    }
}
