/*
 * Opens one TLS MQTT session to a device's broker using the device's address, port, user and
 * password, then subscribes to the device's app topic and publishes bytes to its sys topic or any
 * given topic. A call to run starts the connect, and only when the connect succeeds are the
 * offline buffer set and the subscription requested. Connect, subscribe and publish failures go to
 * the optional MqttActionsListener. With the default callback, lost connections and arriving
 * payloads go there too. When no listener is set, failures are only logged.
 */
package ir.obrimex.radkituniversal.io.mqtt;

import android.content.Context;
import android.util.Log;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.Random;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient {

    private static final String TAG = "TCPClient";
    private MqttAndroidClient mMqttAndroidClient;
    /**
     * Refers to this object so the anonymous listeners can put it in their log tags.
     */
    private MqttClient mInstance = this;
    private ObrimexDevice mDevice;
    private MqttActionsListener mMqttActionsListener;

    private String mServerUri;

    public MqttClient(Context context, ObrimexDevice device) {
        mDevice = device;
        Random random = new Random();
        mServerUri = "ssl://" + device.getServerAddress() + ":" + device.getPortNumber();
        mMqttAndroidClient = new MqttAndroidClient(context, mServerUri, "ID_"+
                Math.abs(random.nextLong()) + "_" +
                Math.abs(random.nextInt()), Ack.AUTO_ACK,
                new MemoryPersistence(), true, 50);
    }

    /**
     * DiscoveryCallback is installed before connecting, so lost connections and topic-filtered
     * messages reach the listener from the start.
     */
    public void run() {
        mMqttAndroidClient.setCallback(new DiscoveryCallback());
        connect(mDevice.getUser(), mDevice.getPass());

    }

    /**
     * Same as run(), but connection loss and incoming messages go to the caller's callback, so the
     * listener's disconnected and messageReceived are not called from this class.
     */
    public void run(MqttCallbackExtended callback) {
        mMqttAndroidClient.setCallback(callback);
        connect(mDevice.getUser(), mDevice.getPass());
    }

    private void connect(String username, String password) {
        final MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect together with a non-clean session lets the broker keep this client's
        // subscription across reconnects.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(false);

        // Credentials are set only when the device has a user name; otherwise the connect carries
        // none.
        if (username!=null) {
            mqttConnectOptions.setUserName(username);
            mqttConnectOptions.setPassword(password.toCharArray());
        }

        try {
            mMqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                    // Up to 100 publishes are held in memory while the link is down; with
                    // oldest-message deletion off, publishes beyond that are refused and surface
                    // as errors in send.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mMqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    // The subscription is requested only after this connect has succeeded.
                    subscribeToTopic();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.w("Mqtt", "Failed to connect to: " + mServerUri + exception.toString());
                    if (mMqttActionsListener != null)
                        mMqttActionsListener.connectionError(new Exception(exception.toString()),
                                mDevice.getServerAddress(), mDevice.getPortNumber());

                }
            });
        } catch (Exception e) {
            // Failures thrown synchronously by connect are reported to the listener in the same
            // way as asynchronous ones.
            e.printStackTrace();
            if (mMqttActionsListener != null)
                mMqttActionsListener.connectionError(e, mDevice.getServerAddress(), mDevice.getPortNumber());
        }
    }

    private void subscribeToTopic() {
        try {
            // Subscribes at QoS 0 to the app topic built from the device serial, the same topic
            // that messageArrived filters on.
            mMqttAndroidClient.subscribe(Constants.makeMqttAppTopic(mDevice.getSerialNumber()), 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken)
                {
                    Log.w("Mqtt" + mInstance.toString(), "Subscribed!");
                    if (mMqttActionsListener != null)
                        mMqttActionsListener.subscribed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception)
                {
                    Log.w("Mqtt", "Subscribed fail!");
                    if (mMqttActionsListener != null)
                        mMqttActionsListener.connectionError(new Exception(exception.toString()),
                                mDevice.getServerAddress(), mDevice.getPortNumber());

                }
            });

        } catch (Exception e) {
            System.err.println("Exception on subscribing");
            e.printStackTrace();
            if (mMqttActionsListener != null)
                mMqttActionsListener.connectionError(e, mDevice.getServerAddress(), mDevice.getPortNumber());
        }
    }

    /**
     * Defaults to the sys topic built from the device serial, while incoming traffic arrives on
     * the app topic.
     */
    public void send(final byte[] message) {
        send(message, Constants.makeMqttSysTopic(mDevice.getSerialNumber()));
    }

    public void send(final byte[] message, String topic) {
        try {
            // QoS 0 and not retained: the message is delivered at most once, and the broker keeps
            // no copy for later subscribers.
            mMqttAndroidClient.publish(topic, message, 0, false);
            Log.w("Mqtt", "Published " + new String(message));
        } catch (Exception e) {
            Log.w("Mqtt", "Publish fail!");
            if (mMqttActionsListener != null)
                mMqttActionsListener.connectionError(e, mDevice.getServerAddress(), mDevice.getPortNumber());
        }
    }

    /**
     * The string is converted with the platform default charset before publishing.
     */
    public void send(String message) {
        send(message.getBytes());
    }

    public void send(String message, String topic) {
        send(message.getBytes(), topic);
    }

    public void stopClient() {
        mMqttAndroidClient.close();
    }

    public Boolean isConnected()
    {
        return mMqttAndroidClient != null && mMqttAndroidClient.isConnected();
    }

    public void setMqttActionsListener(MqttActionsListener listener)
    {
        mMqttActionsListener = listener;
    }

    /**
     * Callbacks for the owner of the client; connectionError and the connection events carry the
     * device address and port, so one listener can tell several clients apart.
     */
    public interface MqttActionsListener
    {
        void subscribed();
        void connected(String IP, int port);
        void disconnected(String IP, int port);
        void connectionError(Exception exception, String IP, int port);
        void messageReceived(byte[] message);
    }

    /**
     * Default callback installed by run(): a lost connection becomes disconnected, and payloads
     * are forwarded only from the app topic.
     */
    public class DiscoveryCallback implements MqttCallbackExtended
    {
        @Override
        public void connectComplete(boolean reconnect, String serverURI)
        {
        }

        @Override
        public void connectionLost(Throwable cause)
        {
            if (mMqttActionsListener != null)
                mMqttActionsListener.disconnected(mDevice.getServerAddress(), mDevice.getPortNumber());
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception
        {
            Log.d("Mqtt " + mInstance.toString(), "messageArrived: " + message.toString());

            // Anything not on this device's app topic is dropped before the listener sees it.
            if(!topic.equals(Constants.makeMqttAppTopic(mDevice.getSerialNumber())))
                return;

            Log.d("Mqtt " + mInstance.toString(), "messageArrived: " + message.toString());
            if (mMqttActionsListener != null)
                mMqttActionsListener.messageReceived(message.getPayload());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }
    }
}
