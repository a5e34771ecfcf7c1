/*
 * Stand-in for the info.mqtt.android.service library (not served by the registry): written from
 * this app's callers only.
 */
package info.mqtt.android.service;

/**
 * How received messages are acknowledged. Only AUTO_ACK is used: a message is acknowledged as
 * soon as it has been handed on.
 */
public enum Ack {
    AUTO_ACK
}
