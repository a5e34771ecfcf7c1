/*
 * Stand-in for the info.mqtt.android.service library (not served by the registry): written from
 * this app's callers only.
 */
package info.mqtt.android.service;

/**
 * Receives the client's trace output while tracing is enabled.
 */
public interface MqttTraceHandler {
    void traceDebug(String message);

    void traceError(String message);

    void traceException(String message, Exception e);
}
