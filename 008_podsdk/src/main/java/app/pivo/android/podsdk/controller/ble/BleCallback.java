/*
 * Listener contract for BLE events: connection success or failure, the detected device type, and
 * incoming raw bytes.
 */
package app.pivo.android.podsdk.controller.ble;

import app.pivo.android.podsdk.model.PivoDevice;
import app.pivo.android.podsdk.model.PivoDeviceType;

import org.jetbrains.annotations.NotNull;

public interface BleCallback {

    void onDeviceConnected(@NotNull PivoDevice device);

    void onConnectionFailed();

    void onDeviceTypeDetected(@NotNull PivoDeviceType type);

    void onDataReceived(@NotNull byte[] rawBytes);
}
