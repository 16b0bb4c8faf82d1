package ble;

import app.pivo.android.sdk.model.PivoType;

/**
 * Callbacks del dispositivo.
 */
public interface ConnectionListener {

  /** Tipo de dispositivo identificado. */
  void onDeviceTypeReceived(PivoType type);

  /**
   * Bytes en crudo recibidos del dispositivo.
   */
  void onDataReceived(byte[] data);

  /** El proceso de conexión falló. */
  void onConnectionFailed();
}
