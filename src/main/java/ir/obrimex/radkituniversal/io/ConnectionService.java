/*
 * Runs as an Android background service that keeps device links open over LAN (TCP) and MQTT and
 * relays their traffic to the rest of the app as broadcast intents. On start it checks the active
 * network's type: on cellular or WiMAX it starts only MQTT, and on Wi-Fi or Ethernet it starts
 * both MQTT and LAN. A receiver for connectivity changes restarts both afterwards. Incoming TCP
 * bytes are decoded with a one-byte per-connection key, split into framed messages and broadcast
 * as TCP_DATA, while MQTT payloads are unwrapped from bus framing and broadcast as MQTT_DATA.
 * Outgoing commands go through send, which picks the bus master, LAN or MQTT route, and other code
 * reaches the running service through the static instance.
 */
package ir.obrimex.radkituniversal.io;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.mqtt.MqttConnection;
import ir.obrimex.radkituniversal.io.mqtt.MqttConnections;
import ir.obrimex.radkituniversal.io.tcp.LanConnections;
import ir.obrimex.radkituniversal.io.tcp.TcpConnection;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.security.SecurityProtocol;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.Arrays;

public class ConnectionService extends Service {
    /**
     * Action strings for the broadcasts; each intent carries the connection or bus handle under
     * HANDLE_BUNDLE_KEY and an optional payload under DATA_BUNDLE_KEY.
     */
    public static final String SERVICE_STARTED = "ir.obrimex.service.connection.started";
    public static final String TCP_CONNECTED = "ir.obrimex.tcp.connected";
    public static final String TCP_DISCONNECTED = "ir.obrimex.tcp.disconnected";
    public static final String TCP_CONNECT_FAIL = "ir.obrimex.tcp.connect.failed";
    public static final String TCP_DATA = "ir.obrimex.tcp.data";
    public static final String MQTT_CONNECTED = "ir.obrimex.mqtt.connected";
    public static final String MQTT_DISCONNECTED = "ir.obrimex.mqtt.disconnected";
    public static final String MQTT_CONNECT_FAIL = "ir.obrimex.mqtt.connect.failed";
    public static final String MQTT_DEVICE_CONNECTED = "ir.obrimex.mqtt.device.connected";
    public static final String MQTT_DATA = "ir.obrimex.mqtt.data";
    public static final String HANDLE_BUNDLE_KEY = "HANDLE_BUNDLE_KEY";
    public static final String DATA_BUNDLE_KEY = "DATA_BUNDLE_KEY";

    /**
     * Set in onCreate and cleared by onDestroy or stopService, so getInstance returns null
     * whenever no live service is registered.
     */
    private static ConnectionService sInstance;
    private LanConnections mLanConnections;
    private MqttConnections mMqttConnections;
    private NetworkReceiver mNetworkReceiver;
    /**
     * When true, outgoing LAN commands are coded and incoming LAN data decoded with the
     * connection's cipher key; MQTT traffic is never passed through SecurityProtocol.
     */
    private boolean mSecureProtocol = true;

    /**
     * Keeps repeated startService calls from starting the connections a second time; onCreate
     * resets it for each new service object.
     */
    private static boolean isOnceStarted;
    /**
     * Set just before the connectivity receiver is registered, so the first non-null network
     * broadcast only clears it and later ones call restartService.
     */
    private static boolean isRegisterCallBack;


    // getters
    public static ConnectionService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;
        isOnceStarted = false;

        // Both managers are fetched here so that stopLan and stopMqtt in onDestroy have targets
        // even if onStartCommand never ran.
        mLanConnections = LanConnections.getInstance(this, true);
        mMqttConnections = MqttConnections.getInstance(this, true);

        mNetworkReceiver = new NetworkReceiver();
        isRegisterCallBack = true;
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isOnceStarted) {
            isOnceStarted = true;

            // The SERVICE_STARTED broadcast follows the start of the connections, carrying no
            // handle and no data.
            checkNetworkAndStartConnections();

            broadcastUpdate(SERVICE_STARTED, null, null);
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sInstance == this)
            sInstance = null;
        // Connections are stopped and the receiver unregistered, and a later onCreate registers a
        // fresh receiver.
        stopLan();
        stopMqtt();
        unregisterReceiver(mNetworkReceiver);
    }

    public void stopService() {
        // The static instance is cleared first, so callers of getInstance stop reaching this
        // service while its connections shut down.
        sInstance = null;

        stopLan();

        stopMqtt();

        stopSelf();
    }

    private void checkNetworkAndStartConnections() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // When there is no active network, nothing is started here; the connectivity receiver
        // starts connections later through restartService.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            if (nc != null)
                // result is not used
                nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }

        if (ni != null) {
            // Only the legacy type of the active network decides the transports; any type not
            // listed, such as Bluetooth, starts neither LAN nor MQTT.
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_WIMAX:
                    // Cellular and WiMAX start only MQTT, and the LAN connections stay stopped.
                    mMqttConnections = MqttConnections.getInstance(this, true);
                    startMqtt();
                    break;

                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    mLanConnections = LanConnections.getInstance(this, true);
                    mMqttConnections = MqttConnections.getInstance(this, true);
                    startMqtt();
                    startLan();
                    break;
            }
            return;
        }

    }


    /**
     * Tears both transports down and re-runs the network check, which may bring up a different set
     * of transports on the new network.
     */
    public void restartService() {
        if (mLanConnections != null)
            stopLan();
        if (mMqttConnections != null)
            stopMqtt();
        checkNetworkAndStartConnections();
    }

    private void startLan() {
        DataProvider mProvider = DataProvider.getInstance(ConnectionService.this);
        // Status changes become TCP_* broadcasts keyed by the connection handle, and received
        // bytes are parsed in the second callback.
        mLanConnections.connectAll(new LanConnections.OnConnectionStatusChanged() {
            @Override
            public void connectionStatusChanged(TcpConnection connection, TcpConnection.ConnectionStatus status) {
                broadcastUpdate(translateStatusToIntent(status), connection.getHandle(), null);
            }
        }, new LanConnections.OnMessageReceived() {
            @Override
            public void messageReceived(TcpConnection connection, byte[] msg) {
                log("Message arrived from " + connection.getHandle() + "@" + connection.getHostName().getHostName() + ":" + connection.getPort() + " \nmessage: " + Arrays.toString(msg));

                //response to connect
                //and set the Cipher Key
                if (msg.length == 1) {
                    connection.setCipherKey(msg[0]);

                    //send status request
                    byte[] statusCommand = CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_CURRENT_STATUS);
                    String localToken = getDeviceBySerial(connection.getHandle()).getLocalToken();
                    CommandFactory.fillToken(localToken, statusCommand);

                    if (mSecureProtocol) {
                        statusCommand = SecurityProtocol.codeByRandom(statusCommand, connection.getCipherKey());
                    }
                    mLanConnections.updatePulseMessage(connection, statusCommand);
                    return;
                }

                // Every longer message is decoded with the key from the handshake before any
                // framing is read.
                if (mSecureProtocol) {
                    msg = SecurityProtocol.decodeByRandom(msg, connection.getCipherKey());
                }

                String destinationHandle = connection.getHandle();
                ObrimexDevice device = mProvider.getHome().getDeviceBySerial(destinationHandle);

                int msgType;

                byte[] messageToBroadCast;
                int size;
                int msgLen = msg.length;
                int busHeaderLength = 0;

                // A buffer may hold several messages back to back, and msgLen counts the bytes not
                // yet consumed. For example, a 22-byte buffer holding two bus relay frames yields
                // size 3 + 8 = 11 at offset 0, then offset 11 and msgLen 11 for the second, then
                // msgLen 0 ends the loop.
                while (msgLen > 0) {
                    // start of the current message inside the received buffer
                    int offset = msg.length - msgLen;

                    busHeaderLength = 0;
                    //isBusMessage?
                    if (msg[offset] == Constants.MESSAGE_HEADER_BUS_COMMAND) {
                        busHeaderLength = 8;

                    }

                    // Stops when the buffer ends before the type byte.
                    if (offset + busHeaderLength >= msg.length)
                        break;

                    msgType = msg[offset + busHeaderLength];
                    // The default is the whole buffer length, which passes the size check only at
                    // offset 0, where size equals msgLen. An unknown type or device type there
                    // broadcasts the rest of the buffer once, and at any later offset it ends the
                    // loop.
                    size = msg.length;
                    switch (msgType) {
                        case 0x01://status
                        case 0x03://addresable
                            ObrimexDeviceType deviceType;
                            // A bus frame names its own device type, while a direct frame uses the
                            // type of the home device registered under this connection's handle.
                            if (busHeaderLength == 8)
                                deviceType = Constants.getDeviceTypeFromDeviceCode(msg[offset + 7]);
                            else
                                deviceType = device.getDeviceType();

                            if (deviceType == ObrimexDeviceType.RelayBox01Channel ||
                                    deviceType == ObrimexDeviceType.RelayBox02Channel ||
                                    deviceType == ObrimexDeviceType.RelayBox03Channel ||
                                    deviceType == ObrimexDeviceType.RelayBox04Channel ||
                                    deviceType == ObrimexDeviceType.RelayBox06Channel ||
                                    deviceType == ObrimexDeviceType.RelayBox12Channel ||
                                    deviceType == ObrimexDeviceType.RelayBox12Channel_Black ||
                                    deviceType == ObrimexDeviceType.RelayBox12Channel_Black_2 ||
                                    deviceType == ObrimexDeviceType.RelayBox12Channel_Black_3 ||
                                    deviceType == ObrimexDeviceType.RelayBox12Channel_GSM) {
                                // Relays take 3 bytes, the thermostat 26 and RGB or dimmer 12,
                                // each plus the bus header, so a bus relay frame is 11 bytes long.
                                size = 3 + busHeaderLength;
                            } else if (deviceType == ObrimexDeviceType.Thermostat) {
                                size = 26 + busHeaderLength;
                            } else if (deviceType == ObrimexDeviceType.RGB ||
                                    deviceType == ObrimexDeviceType.Dimmer) {
                                size = 12 + busHeaderLength;
                            }
                            break;
                        case 0x06:
                            // A missing channel-count byte gives size 0, which ends the loop.
                            if (offset + 1 + busHeaderLength >= msg.length) {
                                size = 0;
                                break;
                            }
                            int channelSize = msg[offset + 1 + busHeaderLength];
                            // Each channel takes 34 bytes after the 2-byte head, so 2 channels
                            // without a bus header give 2 + 68 = 70. A count byte above 127 reads
                            // as negative and ends the loop through the size check.
                            size = 2 + busHeaderLength + channelSize * 34;
                            break;
                        case 0x08:
                            size = 2 + busHeaderLength;
                            break;

                        case 0x0B:
                            size = 3 + busHeaderLength;
                            break;
                    }

                    // A zero or negative size, or a frame longer than the remaining bytes, stops
                    // parsing, and the leftover bytes are not broadcast.
                    if (size <= 0 || size > msgLen)
                        break;

                    messageToBroadCast = new byte[size];

                    System.arraycopy(msg, offset, messageToBroadCast, 0, messageToBroadCast.length);
                    msgLen -= size;

                    //send broadcast
                    String handle = connection.getHandle();

                    // Bus frames are reported under the handle taken from their header, with the
                    // header stripped, so receivers see the addressed bus device rather than the
                    // master.
                    if (messageToBroadCast[0] == Constants.MESSAGE_HEADER_BUS_COMMAND) {
                        handle = CommandFactory.extractBusHandle(messageToBroadCast);
                        messageToBroadCast = CommandFactory.extractBusMessage(messageToBroadCast);
                    }

                    broadcastUpdate(TCP_DATA, handle, messageToBroadCast);
                }
            }
        });
    }

    private void stopLan() {
        mLanConnections.stopAll();
    }


    private void startMqtt() {
        // MQTT status changes map to MQTT_* broadcasts, and every received message also marks its
        // device as MQTT-connected.
        mMqttConnections.connectAll(new MqttConnections.OnConnectionStatusChanged() {
            @Override
            public void connectionStatusChanged(MqttConnection connection, MqttConnection.ConnectionStatus status) {
                broadcastUpdate(translateStatusToIntent(status), connection.getHandle(), null);
            }
        }, new MqttConnections.OnMessageReceived() {
            @Override
            public void messageReceived(MqttConnection connection, String destinationTopic, byte[] msg) {

                String handle = connection.getHandle();

                // In a bus payload the first two bytes stay in place and the bus frame starts at
                // index 2; the result is those two bytes followed by the unwrapped inner message.
                if (msg.length > 2 && msg[2] == Constants.MESSAGE_HEADER_BUS_COMMAND) {
                    byte[] busMessage;

                    busMessage = Arrays.copyOfRange(msg, 2, msg.length);

                    handle = CommandFactory.extractBusHandle(busMessage);

                    byte[] commandMessage = new byte[2];
                    System.arraycopy(msg, 0, commandMessage, 0, 2);

                    busMessage = CommandFactory.extractBusMessage(busMessage);

                    byte[] msgToSend = new byte[busMessage.length + 2];

                    System.arraycopy(commandMessage, 0, msgToSend, 0, 2);
                    System.arraycopy(busMessage, 0, msgToSend, 2, busMessage.length);

                    msg = msgToSend;
                }

                // Data goes out as MQTT_DATA only while the connection's own device is not
                // LAN-connected, so a LAN-reachable device reports only through TCP_DATA.
                if (!getDeviceBySerial(connection.getHandle()).isLanConnected())
                    broadcastUpdate(MQTT_DATA, handle, msg);

                // Any MQTT message, bus-wrapped or not, marks the connection's device as reachable
                // and announces it under the connection handle, not the bus handle.
                getDeviceBySerial(connection.getHandle()).setMqttConnected(true);

                broadcastUpdate(MQTT_DEVICE_CONNECTED, connection.getHandle(), null);

            }
        });
    }


    private void stopMqtt() {
        mMqttConnections.stopAll();
    }


    public void send(String deviceSerial, byte[] message) {
        // An unknown serial resolves to null, which the other overload ignores.
        send(getDeviceBySerial(deviceSerial), message);
    }

    public void send(ObrimexDevice device, byte[] message) {
        if (device == null) return;

        // Bus devices are wrapped for their master and sent again under the master's serial, which
        // then takes the LAN or MQTT route below.
        if (device.getConnectionType() == ObrimexDeviceConnectionType.BUS) {
            byte[] busMessage = CommandFactory.makeBusMessageForMaster(message, device);
            send(device.getBusMasterDeviceSerial(), busMessage);
            return;
        }

        if (device.isLanConnected()) {
            // The token is written into the message before coding. LAN uses the local token and
            // the cipher key from that connection's handshake, while MQTT uses the internet token
            // with no coding.
            CommandFactory.fillToken(device.getLocalToken(), message);
            if (mSecureProtocol) {
                byte key = mLanConnections.getConnection(device.getSerialNumber()).getCipherKey();
                message = SecurityProtocol.codeByRandom(message, key);
            }
            mLanConnections.send(device.getSerialNumber(), message);
        } else {
            //commandOverMqtt
            CommandFactory.fillToken(device.getInternetToken(), message);
            // Published on the system topic built from the device's serial number.
            mMqttConnections.publish(device.getSerialNumber(), Constants.makeMqttSysTopic(device.getSerialNumber()), message);
        }
    }

    public void requestDevicesStatusOverMqtt() {
        // Checked for null and forwarded to the MQTT manager.
        if (mMqttConnections != null)
            mMqttConnections.requestDevicesStatus();
    }


    //    ------------------------------------------------------------------    Some Helper Methods    ----------------------------------------------------------------------------


    private String translateStatusToIntent(TcpConnection.ConnectionStatus status) {
        // CONNECTING and CONNECTED both give TCP_CONNECTED, while NONE, DISCONNECTING and
        // DISCONNECTED give TCP_DISCONNECTED. ERROR gives TCP_CONNECT_FAIL, and any other value an
        // empty action.
        switch (status) {
            case CONNECTING:
                return TCP_CONNECTED;
            case CONNECTED:
                return TCP_CONNECTED;
            case DISCONNECTING:
                return TCP_DISCONNECTED;
            case DISCONNECTED:
                return TCP_DISCONNECTED;
            case NONE:
                return TCP_DISCONNECTED;
            case ERROR:
                return TCP_CONNECT_FAIL;

            default:
                return "";
        }
    }

    private String translateStatusToIntent(MqttConnection.ConnectionStatus status) {
        // Same mapping as the TCP overload, using the MQTT action strings.
        switch (status) {
            case CONNECTING:
                return MQTT_CONNECTED;
            case CONNECTED:
                return MQTT_CONNECTED;
            case DISCONNECTING:
                return MQTT_DISCONNECTED;
            case DISCONNECTED:
                return MQTT_DISCONNECTED;
            case NONE:
                return MQTT_DISCONNECTED;
            case ERROR:
                return MQTT_CONNECT_FAIL;

            default:
                return "";
        }
    }

    private ObrimexDevice getDeviceBySerial(String serial) {
        // Looks the serial up in the current home on each call, so changes to the home's device
        // list take effect right away; an unknown serial gives null.
        return DataProvider.getInstance(this).getHome().getDeviceBySerial(serial);
    }


    private void broadcastUpdate(final String intent, final String handle, final byte[] message) {
        // A null handle or message is still put as an extra, so receivers must check both keys
        // before use.
        log("Broadcast: " + intent + " from " + handle);
        final Intent result = new Intent(intent);
        result.putExtra(HANDLE_BUNDLE_KEY, handle);
        result.putExtra(DATA_BUNDLE_KEY, message);
        sendBroadcast(result);
    }


    //////////////////////////////////////////////////////////////////////////////////
    // Handled_Calls

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; other components reach the service through getInstance.
        return null;
    }

    /**
     * Reacts to connectivity broadcasts registered in onCreate and restarts the transports on
     * network changes.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            // A broadcast with no active network is ignored, so existing connections are neither
            // stopped nor restarted until a network appears.
            if (networkInfo != null) {
                log(networkInfo.toString());
                if (isRegisterCallBack) {
                    isRegisterCallBack = false;
                } else {
                    restartService();
                }
            }

        }


    }

    private static void log(String msg) {
        // Every message is logged at debug level under the ConnectionService tag, including
        // received byte arrays.
        Log.d("ConnectionService", msg);
    }

}
