/*
 * Declares the UUIDs of the write and notify characteristics. The checked field is set by
 * checkUuids while the interface initializes; that method parses one more UUID and returns true.
 */
package app.pivo.ble.session;

import java.util.UUID;

public interface BleUuids {
    boolean checked = checkUuids();
    static boolean checkUuids() {
        // Parses the ff02 UUID when the interface is initialized.
        UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

        return true;
    }

    UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb");
    UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
}
