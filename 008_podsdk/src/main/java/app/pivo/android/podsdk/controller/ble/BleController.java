/*
 * Contract for a BLE link: scan or cancel scanning, connect to or disconnect from a PivoDevice,
 * send raw bytes, and query connection.
 */
package app.pivo.android.podsdk.controller.ble;

import app.pivo.android.podsdk.model.PivoDevice;

import org.jetbrains.annotations.NotNull;

public interface BleController {

    void scan();

    void cancelScan();

    void connectTo(@NotNull PivoDevice device);

    void disconnect();

    void sendBytes(@NotNull byte[] rawBytes);

    boolean isConnected();
}
