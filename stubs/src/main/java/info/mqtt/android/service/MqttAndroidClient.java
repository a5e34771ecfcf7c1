/*
 * Stand-in for the info.mqtt.android.service library (not served by the registry): written from
 * this app's callers only.
 */
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT client with the calls of the Android service client, doing the work in the same process
 * with Paho's MqttAsyncClient. As with the service, action listeners and the MqttCallback are
 * called on the main thread, and no call throws a checked exception: a failed action is reported
 * through its token and listener. The notification arguments of the constructor are ignored.
 */
public class MqttAndroidClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;

    private volatile MqttCallback callback;
    private volatile MqttTraceHandler traceHandler;
    private volatile boolean traceEnabled;

    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType,
                             MqttClientPersistence persistence, boolean showNotification, int notificationId) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, persistence);
        } catch (MqttException e) {
            // A malformed server URI throws here, when the client is built, while the library's
            // client fails only at connect, through the token and listener. ackType is ignored, so
            // every message is handled as AUTO_ACK would handle it.
            throw new IllegalArgumentException(e);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                mainHandler.post(() -> {
                    MqttCallback c = callback;
                    if (c instanceof MqttCallbackExtended)
                        ((MqttCallbackExtended) c).connectComplete(reconnect, serverURI);
                });
            }

            @Override
            public void connectionLost(Throwable cause) {
                trace("connectionLost", cause);
                mainHandler.post(() -> {
                    MqttCallback c = callback;
                    if (c != null) c.connectionLost(cause);
                });
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mainHandler.post(() -> {
                    MqttCallback c = callback;
                    if (c == null) return;
                    try {
                        c.messageArrived(topic, message);
                    } catch (Exception e) {
                        // An exception thrown by the app's messageArrived is wrapped and rethrown
                        // on the main thread, where, left uncaught, it ends the app; the library's
                        // client catches and drops it.
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                mainHandler.post(() -> {
                    MqttCallback c = callback;
                    if (c != null) c.deliveryComplete(token);
                });
            }
        });
    }

    public String getClientId() {
        return client.getClientId();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken connect(MqttConnectOptions options) {
        return connect(options, null, null);
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener listener) {
        trace("connect " + client.getServerURI(), null);
        MqttTokenAndroid token = new MqttTokenAndroid(userContext, listener);
        try {
            token.setDelegate(client.connect(options, null, token.completionListener()));
        } catch (MqttException e) {
            trace("connect", e);
            token.notifyComplete(e);
        }
        return token;
    }

    public IMqttToken disconnect() {
        MqttTokenAndroid token = new MqttTokenAndroid(null, null);
        try {
            token.setDelegate(client.disconnect(null, token.completionListener()));
        } catch (MqttException e) {
            trace("disconnect", e);
            token.notifyComplete(e);
        }
        return token;
    }

    public IMqttToken subscribe(String topic, int qos) {
        return subscribe(topic, qos, null, null);
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener listener) {
        MqttTokenAndroid token = new MqttTokenAndroid(userContext, listener);
        try {
            token.setDelegate(client.subscribe(topic, qos, null, token.completionListener()));
        } catch (MqttException e) {
            trace("subscribe " + topic, e);
            token.notifyComplete(e);
        }
        return token;
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        return publish(topic, message);
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) {
        MqttTokenAndroid token = new MqttTokenAndroid(null, null);
        token.setMessage(message);
        try {
            token.setDelegate(client.publish(topic, message, null, token.completionListener()));
        } catch (MqttException e) {
            trace("publish " + topic, e);
            token.notifyComplete(e);
        }
        return token;
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public void setTraceCallback(MqttTraceHandler traceHandler) {
        this.traceHandler = traceHandler;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        client.setBufferOpts(bufferOpts);
    }

    /**
     * Nothing is registered with the system by this stand-in.
     */
    public void unregisterResources() {
    }

    /**
     * Releases the client. A client still connected (or connecting) is cut off first, without a
     * DISCONNECT packet and without waiting; one that is disconnecting closes when that ends.
     */
    public void close() {
        try {
            client.close();
        } catch (MqttException e) {
            try {
                client.disconnectForcibly(0, 0, false);
                client.close();
            } catch (MqttException e2) {
                trace("close", e2);
            }
        }
    }

    private void trace(String message, Throwable e) {
        MqttTraceHandler handler = traceHandler;
        if (!traceEnabled || handler == null) return;
        if (e == null)
            handler.traceDebug(message);
        else
            handler.traceException(message, e instanceof Exception ? (Exception) e : new Exception(e));
    }
}
