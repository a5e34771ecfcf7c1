/*
 * Device kinds a device can report, including UNKNOWN, relay boxes, thermostat, dimmer and
 * DataLogger.
 */
package ir.obrimex.radkituniversal.model;

public enum ObrimexDeviceType {
    RelayBox06Channel, RelayBox12Channel, Thermostat, Dimmer, UniversalRemote, RelayBox12Channel_Black, RelayBox12Channel_Black_2, RelayBox12Channel_Black_3,
    RGB, UNKNOWN, RelayBox01Channel, RelayBox12Channel_GSM, RelayBox02Channel, RelayBox03Channel, RelayBox04Channel, DataLogger
}
