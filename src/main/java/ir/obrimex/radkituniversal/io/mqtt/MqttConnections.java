/*
 * Keeps one MQTT client per device, keyed by a handle that is also looked up as the device serial,
 * and drives each client's lifecycle. connectAll stores the two listeners and connects every
 * client on its own thread. ClientActionCallback subscribes and requests status once a connect
 * succeeds, and ClientMqttCallback turns arriving messages and lost connections into status
 * changes. Every status change goes through notifyConnectionStatus, which updates the stored
 * device's MQTT flag before telling the status listener. Publishing and status requests find the
 * client by serial and only send while it is connected.
 */
package ir.obrimex.radkituniversal.io.mqtt;

import android.content.Context;
import android.util.Log;

import info.mqtt.android.service.MqttAndroidClient;
import info.mqtt.android.service.MqttTraceHandler;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.utils.MqttConnectionFactory;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.mqtt.MqttConnection.ConnectionStatus;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttConnections {
    private static MqttConnections sInstance = null;

    private OnConnectionStatusChanged mOnConnectionStatusChanged;
    private OnMessageReceived mOnMessageReceived;
    /**
     * Filled once in the constructor. Handles are used as device serials elsewhere, so each handle
     * must match a device's serial for status requests and flags to work.
     */
    private HashMap<String, MqttConnection> mConnections;
    private DataProvider mPersistence;

    
    /**
     * Synchronized so concurrent callers get one instance. With recreate true, every client of the
     * old instance is stopped before a new one is built from the factory; the new instance has no
     * listeners until connectAll is called again.
     */
    public static synchronized MqttConnections getInstance(Context context, boolean recreate) {
        if (sInstance == null || recreate) {
            if (sInstance != null) {
                sInstance.stopAll();
            }
            sInstance = new MqttConnections(context);
        }
        return sInstance;
    }
    
    private MqttConnections(Context context) {
        mConnections = new HashMap<>();
        mPersistence = DataProvider.getInstance(context);
        try {
            // A factory failure is only printed, leaving whatever connections were added before
            // it, possibly none.
            for (MqttConnection connection : MqttConnectionFactory.MakeDeviceConnections(context)) {
                mConnections.put(connection.getHandle(), connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MqttConnection getConnection(String clientHandle) {
        return mConnections.get(clientHandle);
    }

    public void connectClient(final String clientHandle) {
        final MqttConnection connection = getConnection(clientHandle);
        final MqttAndroidClient client = connection.getClient();
        // Connecting runs on a new thread per call so the caller is not blocked; listeners and
        // device flags are therefore updated from this thread and from the library's callback
        // threads.
        Thread clientThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (client != null) {
                        // A client that is already connected is left alone, so repeated calls do
                        // not start a second connect.
                        if (!client.isConnected()) {
                            client.setTraceEnabled(true);
                            client.setTraceCallback(new MqttTraceCallback());
                            IMqttToken token = client.connect(connection.getConnectionOptions());
                            Log.i("MqttConnections", "Connecting with ClientID:" + client.getClientId());
                            client.setTraceEnabled(true);
                            // The action callback is attached to the token returned by connect.
                            // ClientActionCallback then subscribes and starts pinging on success,
                            // or reports ERROR on failure.
                            token.setActionCallback(new ClientActionCallback(connection));
                            client.setCallback(new ClientMqttCallback(connection));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during setup, including from connect itself, is reported as
                    // ERROR, which also clears the device's MQTT flag.
                    notifyConnectionStatus(connection, ConnectionStatus.ERROR);
                }
            }
        });
        clientThread.start();
    }
    
    public void connectAll(final OnConnectionStatusChanged statusChanged, OnMessageReceived messageReceived) {
        // Listeners are stored before any client starts, so events from the first connections
        // already reach them; earlier listeners are replaced.
        mOnConnectionStatusChanged = statusChanged;
        mOnMessageReceived = messageReceived;
        for (Map.Entry<String, MqttConnection> entry : mConnections.entrySet()) {
            connectClient(entry.getValue().getHandle());
        }
    }

    public void stopClient(String clientHandle) {
        final MqttConnection connection = getConnection(clientHandle);
        if (connection == null) return;
        final MqttAndroidClient client = connection.getClient();
        
        // Stop PING thread
        try {
            // The steps run in order. An exception at any one skips the rest, including the
            // DISCONNECTED notice, and is only printed.
            connection.stopPingThread();
            
            client.unregisterResources();
            client.disconnect();
            client.close();
            // With the callback cleared, connectionLost and messageArrived for this client no
            // longer reach this class.
            client.setCallback(null);
            notifyConnectionStatus(connection, ConnectionStatus.DISCONNECTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void stopAll() {
        for (Map.Entry<String, MqttConnection> entry : mConnections.entrySet()) {
            stopClient(entry.getValue().getHandle());
        }
    }
    
    public void requestDeviceStatus(String serial) {
        MqttConnection connection = getConnection(serial);
        // The connection's handle is looked up as the device serial. An unknown device returns
        // early, with no request built or sent.
        final ObrimexDevice device = mPersistence.getHome().getDeviceBySerial(connection.getHandle());
        if (device == null) return;
        
        final byte[] message = CommandFactory.makeRequestStatus(device.getInternetToken(), Constants.REQUEST_STATUS_CURRENT_STATUS);
        // Publishing runs on its own thread and its result is discarded, so a disconnected client
        // simply means no request goes out.
        Thread clientThread = new Thread(() -> {
            String serialNumber = device.getSerialNumber();
            String topic = Constants.makeMqttSysTopic(device.getSerialNumber());
            publish(serialNumber, topic, message);
        });
        clientThread.start();
    }
    
    public void requestDevicesStatus() {
        for (Map.Entry<String, MqttConnection> entry : mConnections.entrySet()) {
            final MqttConnection connection = entry.getValue();
            final ObrimexDevice device = mPersistence.getHome().getDeviceBySerial(connection.getHandle());
            if (device == null) continue;
            
            final byte[] message = CommandFactory.makeRequestStatus(device.getInternetToken(), Constants.REQUEST_STATUS_CURRENT_STATUS);
            Thread clientThread = new Thread(() -> {
                String serialNumber = device.getSerialNumber();
                String topic = Constants.makeMqttSysTopic(device.getSerialNumber());
                publish(serialNumber, topic, message);
            });
            clientThread.start();
        }
    }
    
    /**
     * Returns false when the serial has no connection or client, or when the client is not
     * connected. True only means the message was handed to the client, always not retained.
     */
    public boolean publish(String serial, String topic, byte[] message) {
        MqttConnection connection = getConnection(serial);
        if (connection == null) return false;
        
        MqttAndroidClient client = connection.getClient();
        if (client == null) return false;
        
        return publish(client, topic, message, false);
    }
    
    private boolean publish(MqttAndroidClient client, String topic, byte[] payload, boolean retained) {
        if (client == null) {
            return false;
        } else {
            if (client.isConnected()) {
                // The message starts with an empty payload, so a null payload publishes an empty
                // retained message, which in MQTT removes any retained message on that topic. QoS
                // stays at the MqttMessage default.
                MqttMessage message = new MqttMessage(new byte[0]);

                if (payload == null) {
                    message.setRetained(true);
                } else {
                    message.setRetained(retained);
                    message.setPayload(payload);
                }

                client.publish(topic, message);
                return true;
            }
            return false;
        }
    }

    /**
     * Only DEVICE_CONNECTED marks the device as MQTT connected; every other status clears the
     * flag. A device removed while its client was connecting has no flag left to set.
     */
    private void notifyConnectionStatus(MqttConnection connection, ConnectionStatus status) {
        final ObrimexDevice device = mPersistence.getHome().getDeviceBySerial(connection.getHandle());
        if (device != null) {
            if (status==ConnectionStatus.DEVICE_CONNECTED) device.setMqttConnected(true);
            else device.setMqttConnected(false);
        }
        if (mOnConnectionStatusChanged != null) {
            mOnConnectionStatusChanged.connectionStatusChanged(connection, status);
        }
    }

    public interface OnMessageReceived {
        void messageReceived(MqttConnection connection, String topic, byte[] payload);
    }
    
    public interface OnConnectionStatusChanged {
        void connectionStatusChanged(MqttConnection connection, ConnectionStatus status);
    }

    private class ClientActionCallback implements IMqttActionListener {
        private final MqttAndroidClient mClient;
        private final String mGlobalTopic;
        private final MqttConnection mConnection;

        ClientActionCallback(MqttConnection connection) {
            mClient = connection.getClient();
            mGlobalTopic = connection.getGlobalTopic();
            mConnection = connection;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Subscribes to the global topic at QoS 0, asks the device for its current status,
            // reports CONNECTED, then starts the ping thread. CONNECTED clears the device's MQTT
            // flag; the flag is set only when a message arrives.
            mClient.subscribe(mGlobalTopic, 0);
            requestDeviceStatus(mConnection.getHandle());
            notifyConnectionStatus(mConnection, ConnectionStatus.CONNECTED);
            mConnection.startPingThread();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            notifyConnectionStatus(mConnection, ConnectionStatus.ERROR);
        }
    }

    private class ClientMqttCallback implements MqttCallback {
        private final MqttConnection mConnection;

        ClientMqttCallback(MqttConnection connection) {
            mConnection = connection;
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Only reports DISCONNECTED; nothing here reconnects.
            notifyConnectionStatus(mConnection, ConnectionStatus.DISCONNECTED);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload goes to the message listener first. The time of last data is then
            // recorded and the device marked DEVICE_CONNECTED, so any message counts as proof the
            // device is reachable.
            if (mOnMessageReceived != null) {
                mOnMessageReceived.messageReceived(mConnection, topic, message.getPayload());
            }
            
            mConnection.setLastDataFromDevice();
            
            notifyConnectionStatus(mConnection, ConnectionStatus.DEVICE_CONNECTED);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            //this is for publishing messages
        }
    }

    /**
     * The two- and three-argument methods forward tag and text to Log at info or error level. The
     * interface's one-argument overrides are empty, so anything sent through them is dropped.
     */
    private class MqttTraceCallback implements MqttTraceHandler {
        public void traceDebug(String arg0, String arg1) {
            Log.i(arg0, arg1);
        }
        public void traceError(String arg0, String arg1) {
            Log.e(arg0, arg1);
        }
        public void traceException(String arg0, String arg1, Exception arg2) {
            Log.e(arg0, arg1, arg2);
        }

        @Override
        public void traceDebug(String message) {
        }

        @Override
        public void traceError(String message) {
        }

        @Override
        public void traceException(String message, Exception e) {
        }
    }

}
