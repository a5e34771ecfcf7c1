/*
 * Ways a device can be reached; OFFLINE is the unset fallback.
 */
package ir.obrimex.radkituniversal.model;

public enum ObrimexDeviceConnectionType {
    LAN,
    CLOUD,
    BUS,
    OFFLINE
}
