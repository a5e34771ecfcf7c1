/*
 * Two address modes stored in a device's ipMode field.
 */
package ir.obrimex.radkituniversal.model;

public enum ObrimexDeviceIpMode {AUTOMATIC, STATIC}
