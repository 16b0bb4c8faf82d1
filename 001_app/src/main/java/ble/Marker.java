package ble;

import app.pivo.android.sdk.model.PivoDevice;

/**
 * Scan callback of {@link BluetoothController}: told of each device a scan finds.
 */
public interface Marker {

  void onDeviceScanned(PivoDevice device);
}
