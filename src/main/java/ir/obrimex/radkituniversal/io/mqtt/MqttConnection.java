/*
 * Holds one MQTT client per device, keyed by a handle that doubles as the device serial, together
 * with its connect options, subscribed topics and a status whose changes are pushed to registered
 * PropertyChangeListeners. createConnection builds the client, using TLS on the given port or
 * plain TCP on that port minus 10000. This class never calls connect itself; it exposes the client
 * and the stored options for that. Once connected, startPingThread publishes a two-byte request to
 * the ping topic every 50 seconds until the client drops or stopPingThread interrupts it. Device
 * lookups go through the shared DataProvider, and disconnect notices are sent as Android
 * broadcasts.
 */
package ir.obrimex.radkituniversal.io.mqtt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.ObrimexDevice;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnection {
    /**
     * Time of the last device data in epoch milliseconds, set by setLastDataFromDevice.
     */
    private long lastDataFromDevice;

    /**
     * The current ping thread; it is replaced only once the previous one has terminated.
     */
    private Thread pingThread;

    /**
     * DEVICE_CONNECTED has no text in toString, so that status shows only the client id and host.
     */
    public enum ConnectionStatus {

        CONNECTING,
        CONNECTED,
        DEVICE_CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR,
        NONE
    }

    // constants
    private static final String activityClass = "org.eclipse.paho.android.sample.activity.MainActivity";

    // members
    private String clientHandle = null;
    private String clientId = null;
    private String host = null;
    private int port = 0;
    private Context context = null;

    private ConnectionStatus status = ConnectionStatus.NONE;

    private MqttAndroidClient client = null;
    private MqttConnectOptions mqttConnectOptions;

    private boolean tlsConnection;

    /**
     * Listeners are notified in registration order, and a listener registered twice is notified
     * twice.
     */
    private final ArrayList<PropertyChangeListener> listeners = new ArrayList<>();
    /**
     * Topics in subscription order; index 0 is what getGlobalTopic returns.
     */
    private final ArrayList<String> topics = new ArrayList<>();

    /**
     * Private: instances come from createConnection, which also builds the client.
     */
    private MqttConnection(String clientHandle, String clientId, String serverHostName, int serverPort, Context context, MqttAndroidClient client, boolean tlsConnection) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.host = serverHostName;
        this.port = serverPort;
        this.context = context;
        this.client = client;
        this.tlsConnection = tlsConnection;
    }

    //--------------------------------------------------------------------
    // Static factory; plain TCP uses the given port minus 10000
    //--------------------------------------------------------------------
    public static MqttConnection createConnection(String clientHandle, String ClientId, String serverURI, int port, Context context, boolean tlsConnection) {

        String uri;
        if (tlsConnection)
            uri = "ssl://" + serverURI + ":" + port;
        else
            uri = "tcp://" + serverURI + ":" + (port - 10000);
        MqttAndroidClient client = new MqttAndroidClient(context, uri, ClientId, Ack.AUTO_ACK, new MemoryPersistence(), true, 50);
        return new MqttConnection(clientHandle, ClientId, serverURI, port, context, client, tlsConnection);
    }

    /**
     * Rebuilds the client with the new settings while keeping the handle, listeners, topics and
     * options; the callback given earlier to addMqttCallback stays on the previous client and has
     * to be set again.
     */
    public void updateConnection(String ClientId, String serverURI, int port, boolean tlsConnection) {
        String uri;
        if (tlsConnection)
            uri = "ssl://" + serverURI + ":" + port;
        else
            uri = "tcp://" + serverURI + ":" + (port - 10000);
        this.clientId = ClientId;
        this.host = serverURI;
        this.port = port;
        this.tlsConnection = tlsConnection;
        this.client = new MqttAndroidClient(context, uri, ClientId, Ack.AUTO_ACK, new MemoryPersistence(), true, 50);
    }

    //--------------------------------------------------------------------
    // accessors
    //--------------------------------------------------------------------
    public String getHandle() {
        return clientHandle;
    }

    public boolean isConnected() {
        if (client != null)
            return client.isConnected();
        else
            return false;
    }

    /**
     * Set the status of this connection and notify the registered listeners
     *
     * @param connectionStatus the new status
     */
    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        status = connectionStatus;
        // The event carries no old or new value, so listeners learn only that the status changed.
        notifyListeners(new PropertyChangeEvent(this, "connectionStatus", null, null));
    }

    /**
     * get the displayable string that describes the current status
     * of this connection
     *
     * @return string
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(clientId);
        sb.append("\n ");
        // Statuses without a case, such as DEVICE_CONNECTED, add no text, which yields the id, a
        // newline, two spaces and the host.
        switch (status) {
            case CONNECTING:
                sb.append(context.getString(R.string.connection_connecting_to));
                break;
            case CONNECTED:
                sb.append(context.getString(R.string.connection_connected_to));
                break;
            case DISCONNECTING:
                sb.append(context.getString(R.string.connection_disconnecting_from));
                break;
            case DISCONNECTED:
                sb.append(context.getString(R.string.connection_disconnected_from));
                break;
            case NONE:
                sb.append(context.getString(R.string.connection_unknown_status));
                break;
            case ERROR:
                sb.append(context.getString(R.string.connection_error_connecting_to));
                break;
            default:
                break;
        }
        sb.append(" ").append(this.host);
        return sb.toString();
    }

    /**
     * Is another MqttConnection equal to this one.
     * <p>
     * <p>Equality means that they have the same client handle</p>
     *
     * @param otherConnection to be compared to this one
     * @return boolean true if equal
     */
    @Override
    public boolean equals(Object otherConnection) {
        if (!(otherConnection instanceof MqttConnection)) {
            return false;
        }
        MqttConnection other = (MqttConnection) otherConnection;
        // Only handles are compared, so two objects for the same device are equal even if their
        // id, host or client differ.
        return this.clientHandle.equals(other.clientHandle);
    }

    public String getId() {
        return clientId;
    }

    public String getHostName() {
        return host;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public void addConnectionOptions(MqttConnectOptions opts) {
        mqttConnectOptions = opts;
    }

    public MqttConnectOptions getConnectionOptions() {
        return mqttConnectOptions;
    }

    //--------------------------------------------------------------------
    // Manage change listeners for this object
    //--------------------------------------------------------------------

    /**
     * Register a client to be notified of changes e.g. status to the state of this connection
     *
     * @param observer the listener to add
     */
    public void registerChangeListener(PropertyChangeListener observer) {
        // don't check or prevent multiple registrations of the listener
        listeners.add(observer);
    }

    private void notifyListeners(PropertyChangeEvent event) {
        for (PropertyChangeListener observer : listeners) {
            observer.propertyChange(event);
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns 1 for TLS and 0 for plain TCP, as an int rather than a boolean.
     */
    public int isSSL() {
        return tlsConnection ? 1 : 0;
    }

    public String getGlobalTopic() {
        // Throws IndexOutOfBoundsException until addSubscription has been called at least once.
        return topics.get(0);
    }

    public void addSubscription(String topic) {
        topics.add(topic);
    }

    public void addMqttCallback(MqttCallback callback) {
        // Does nothing while there is no client.
        if (client != null)
            client.setCallback(callback);
    }

    public void requestDeviceStatus() {
        DataProvider dataProvider = DataProvider.getInstance(context);

        // The handle is looked up as a device serial; if the home has no such device, no ping is
        // sent.
        ObrimexDevice device = dataProvider.getHome().getDeviceBySerial(getHandle());
        if (device == null)
            return;

        // The two-byte request is published on a new thread so the caller does not wait on
        // publish; the boolean result is dropped, so a disconnected client simply skips this
        // request.
        byte[] message = {-0x40,0};
        new Thread(() -> {
            publish("ping", message);
        }).start();
    }

    private boolean publish(String topic, byte[] msg) {

        if (client == null)
            return false;

        // Returns false instead of publishing when not connected, so this class never hands a
        // message to a disconnected client.
        if (client.isConnected() == false)
            return false;
        {
            //Create a MQ message.
            MqttMessage m = new MqttMessage(new byte[0]);
            // A null msg sends an empty retained message, which under MQTT clears the broker's
            // retained message on that topic; otherwise the payload goes out unretained at the
            // MqttMessage default QoS.
            if (msg == null)
                m.setRetained(true);
            else
            {
                m.setRetained(false);
                m.setPayload(msg);
            }
            client.publish(topic, m);
            Log.d("publish@MqttConnection", "publish: " + m +" to "+topic);
            return true;
        }
    }

    /**
     * Marks the device as no longer connected over MQTT and broadcasts the disconnected action
     * with this handle; it expects the handle to match a device in the home.
     */
    private void deviceNotResponding() {

        DataProvider dataProvider = DataProvider.getInstance(context);

        ObrimexDevice device = dataProvider.getHome().getDeviceBySerial(getHandle());

        device.setMqttConnected(false);

        final String action = "ir.obrimex.mqtt.disconnected";
        broadcastUpdate(action, getHandle(), null);
    }

    /**
     * The broadcast is implicit: any receiver registered for the action reads the handle and data
     * under HANDLE_BUNDLE_KEY and DATA_BUNDLE_KEY, and data may be null.
     */
    private void broadcastUpdate(final String action, final String handle, final byte[] data) {
        Log.d("broadcastUpdate", "Broadcast: " + action + " from " + handle);
        final Intent intent = new Intent(action);
        intent.putExtra("HANDLE_BUNDLE_KEY", handle);
        intent.putExtra("DATA_BUNDLE_KEY", data);
        context.sendBroadcast(intent);
    }

    public void startPingThread() {
        Thread t = pingThread;
        // A new thread starts only if none exists or the previous one has ended, so repeated calls
        // do not stack ping loops.
        if(t==null || t.getState() ==Thread.State.TERMINATED){
            pingThread = new Thread(()->{
                try{
                    // The connection is checked once per round, so after a drop the loop ends at
                    // most one 50-second sleep later; the client field is read each round, so a
                    // client swapped in by updateConnection is the one checked.
                    while(true && client.isConnected()){
                        Log.d("PingThread", getHandle() + ": Sending ping ...");
                        requestDeviceStatus();
                        Thread.sleep(50000);
                    }
                }catch (Exception e){
                    // An interrupt from stopPingThread arrives here through sleep and ends the
                    // thread.
                    e.printStackTrace();
                }

            });
            pingThread.start();
        }


    }

    public void stopPingThread() {
        Thread t = pingThread;
        // Interrupting wakes the sleep and ends the loop; the ended thread stays referenced but is
        // TERMINATED, so startPingThread can replace it.
        if(t!=null)
            t.interrupt();
    }

    public void setLastDataFromDevice() {
        // Records the current time in epoch milliseconds.
        lastDataFromDevice = System.currentTimeMillis();
    }
}
