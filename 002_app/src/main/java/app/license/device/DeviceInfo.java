/*
 * A plain, mutable record of one device's name, MAC address, serial number, integer version and
 * PivoType; it implements Serializable, and its toString prints every field.
 */
package app.license.device;

import androidx.annotation.NonNull;

import app.pivo.android.prosdk.util.PivoType;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public String name;
    public String macAddress;
    public String serialNumber;
    public int version;
    public PivoType pivoType;

    /**
     * The arguments come in a different order from the fields: serialNumber is last, after version
     * and pivoType.
     */
    public DeviceInfo(String name, String macAddress, int version, PivoType pivoType, String serialNumber) {
        this.name = name;
        this.macAddress = macAddress;
        this.version = version;
        this.pivoType = pivoType;
        this.serialNumber = serialNumber;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("PivoDeviceInfo(name=%s, macAddress=%s, serialNumber=%s, version=%s, pivoType=%s)", this.name, this.macAddress, this.serialNumber, this.version, this.pivoType);
    }
}
