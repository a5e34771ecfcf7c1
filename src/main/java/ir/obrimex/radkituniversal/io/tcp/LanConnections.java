/*
 * Process-wide registry of one TcpConnection per saved device, keyed by the connection handle and
 * built through TcpConnectionFactory. connectAll wires each client's callbacks to this object and
 * starts every connection on its own thread. Status callbacks set the matching device's LAN flag
 * in the DataProvider home and are then forwarded to one status listener, while received bytes are
 * forwarded along with their connection. getInstance with force stops every client of the old
 * instance before building the new one.
 */
package ir.obrimex.radkituniversal.io.tcp;

import android.content.Context;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.data.utils.TcpConnectionFactory;
import ir.obrimex.radkituniversal.model.ObrimexDevice;

import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class LanConnections {
    /**
     * Replaced only through getInstance, which is synchronized, so two callers cannot build two
     * registries at once.
     */
    private static LanConnections sInstance;
    private HashMap<String, TcpConnection> mConnections;
    private DataProvider mPersistence;
    private OnConnectionStatusChanged mOnConnectionStatusChanged;
    private OnMessageReceived mOnMessageReceived;

    /**
     * Create a new instance of LanConnections and prepare it to connect to all saved devices
     * @param context current context
     * @param force force the class to re-create it's instance
     * @return the LanConnections instance
     */
    public static synchronized LanConnections getInstance(Context context, boolean force) {
        // The old clients are stopped first, which ends their reconnect chains, so two sets of
        // clients do not dial the same devices.
        if (sInstance == null || force) {
            if (sInstance != null)
                sInstance.stopAll();
            sInstance = new LanConnections(context);
        }
        return sInstance;
    }

    private LanConnections(Context context){
        mConnections = new HashMap<>();
        mPersistence = DataProvider.getInstance(context);
        try {
            // If the factory throws, the exception is only logged, no connection is added and
            // connectAll starts nothing.
            for (TcpConnection connection : TcpConnectionFactory.MakeDeviceConnections(context)) {
                // Handles are map keys, so a later connection with a duplicate handle replaces the
                // earlier one, and only the last one is connected.
                mConnections.put(connection.getHandle(), connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TcpConnection getConnection(String clientHandle) {
        // Null for an unknown handle.
        return mConnections.get(clientHandle);
    }

    public void connectAll(OnConnectionStatusChanged onConnectionStatusChanged, OnMessageReceived onMessageReceived) {
        // Both listeners live on this instance and are read each time an event fires, so a later
        // call to connectAll also redirects events from connections that are already wired.
        mOnConnectionStatusChanged = onConnectionStatusChanged;
        mOnMessageReceived = onMessageReceived;
        for (final Map.Entry<String, TcpConnection> entry : mConnections.entrySet()) {
            // One thread per device because TcpClient.connect blocks, and on failure it sleeps on
            // the calling thread before retrying on a new one.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final TcpConnection connection = entry.getValue();
                    connection.getClient().setOnConnect(new TcpClient.OnConnect() {
                        @Override
                        public void connected(Socket socket) {
                            // Runs on the thread that completed the connection, so listeners are
                            // not called on the UI thread.
                            notifyConnectionStatus(connection, TcpConnection.ConnectionStatus.CONNECTED);
                        }
                    });
                    connection.getClient().setOnConnectionError(new TcpClient.OnConnectionError() {
                        @Override
                        public void connectionError(Exception ex, SocketAddress remoteSocketAddress) {
                            notifyConnectionStatus(connection, TcpConnection.ConnectionStatus.ERROR);
                        }
                    });
                    connection.getClient().setOnDisconnect(new TcpClient.OnDisconnect() {
                        @Override
                        public void disconnected(Socket socket) {
                            notifyConnectionStatus(connection, TcpConnection.ConnectionStatus.DISCONNECTED);
                        }
                    });
                    connection.getClient().setOnMessageReceived(new TcpClient.OnMessageReceived() {
                        @Override
                        public void messageReceived(byte[] message) {
                            if (mOnMessageReceived != null){
                                mOnMessageReceived.messageReceived(connection , message);
                            }
                        }
                    });
                    // Forced on, so a failed attempt or a dropped link keeps retrying every 10 s
                    // until stopAll.
                    connection.getClient().setTryToReconnect(true);
                    // The host is passed as a name string, which TcpClient resolves again with
                    // InetAddress.getByName on each attempt.
                    connection.getClient().connect(connection.getHostName().getHostName(), connection.getPort());
                }
            }).start();
        }
    }

    public void stopAll() {
        for (Map.Entry<String, TcpConnection> entry : mConnections.entrySet()) {
            // stopClient marks the client as terminated, so a retry thread that is still sleeping
            // returns as soon as it re-enters connect.
            entry.getValue().getClient().stopClient();
        }
    }

    public void send(String clientHandle, byte[] message) {
        TcpConnection connection = getConnection(clientHandle);
        // Unknown handles are ignored silently; for a known one the write runs on its own thread
        // and its errors are only logged.
        if (connection == null)
            return;
        connection.getClient().send(message);
    }

    public void updatePulseMessage(TcpConnection connection, byte[] message) {
        // Changes only a heartbeat that is already running. Each successful connect starts a fresh
        // heartbeat with the default one-byte zero pulse, so this message is lost after every
        // reconnect.
        connection.getClient().setHeartbeatPulseMessage(message);
    }

    private void notifyConnectionStatus(TcpConnection connection, TcpConnection.ConnectionStatus status) {
        // The device serial must equal the connection handle. If no device matches, nothing is
        // updated and the status listener is not called either.
        ObrimexDevice device = mPersistence.getHome().getDeviceBySerial(connection.getHandle());
        if (device == null)
            return;
        // Every status other than CONNECTED, including ERROR, marks the device as not
        // LAN-connected.
        if (status == TcpConnection.ConnectionStatus.CONNECTED) {
            device.setLanConnected(true);
        } else {
            device.setLanConnected(false);
        }
        if (mOnConnectionStatusChanged != null)
            mOnConnectionStatusChanged.connectionStatusChanged(connection, status);
    }

    public interface OnConnectionStatusChanged {
        void connectionStatusChanged(TcpConnection connection, TcpConnection.ConnectionStatus status);
    }

    public interface OnMessageReceived {
        void messageReceived(TcpConnection connection, byte[] message);
    }
}
