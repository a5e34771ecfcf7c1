/*
 * Describes one device's connection: its handle, IPv4 host, port, a cipher key byte, the status
 * last set, and the TcpClient used to reach it. createConnection builds that client without
 * listeners, with reconnect and heartbeat on, so callers attach listeners later through the
 * client's setters. changeConnectionStatus stores the status and notifies the registered
 * PropertyChangeListeners, and toString shows the handle, localized status text and host. Two
 * connections are equal when their handles are equal.
 */
package ir.obrimex.radkituniversal.io.tcp;

import android.content.Context;

import ir.obrimex.radkituniversal.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.util.ArrayList;

public class TcpConnection {
    private String clientHandle;
    private Inet4Address host;
    private int port ;
    /**
     * -1 until setCipherKey is called.
     */
    private byte cipherKey = -1;
    /**
     * Changed only by changeConnectionStatus; the TcpClient callbacks do not update it.
     */
    private ConnectionStatus status = ConnectionStatus.NONE;
    private Context context;
    private TcpClient client;
    private final ArrayList<PropertyChangeListener> listeners = new ArrayList<>();

    private TcpConnection(String clientHandle, Inet4Address host, int port, Context context, TcpClient client) {
        this.clientHandle = clientHandle;
        this.host = host;
        this.port = port;
        this.context = context;
        this.client = client;
    }

    public static TcpConnection createConnection(String clientHandle, Inet4Address host, int port, Context context) {
        // The null listeners are replaced later, for example by LanConnections.connectAll through
        // the client's setters.
        TcpClient tcpClient = new TcpClient(null, null, null, null, true, true);
        return new TcpConnection(clientHandle, host, port, context, tcpClient);
    }

    public String getHandle() {
        return clientHandle;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void changeConnectionStatus(ConnectionStatus status) {
        this.status = status;
        // The event carries no old or new value, so listeners must read the status back from the
        // source. They run on the caller's thread in registration order.
        notifyListeners(new PropertyChangeEvent(this, "connectionStatus", null, null));
    }

    @Override
    public String toString() {
        // Builds the handle, a newline and a space, the localized status text, a space, then the
        // host in Inet4Address.toString form, which is the host name, a slash and the literal
        // address.
        StringBuffer connectionStatusMessage = new StringBuffer();
        connectionStatusMessage.append(getHandle());
        connectionStatusMessage.append("\n ");

        switch (this.status) {
            case CONNECTED:
                connectionStatusMessage.append(context.getString(R.string.connection_connected_to));
                break;
            case DISCONNECTED:
                connectionStatusMessage.append(context.getString(R.string.connection_disconnected_from));
                break;
            case NONE:
                connectionStatusMessage.append(context.getString(R.string.connection_unknown_status));
                break;
            case CONNECTING:
                connectionStatusMessage.append(context.getString(R.string.connection_connecting_to));
                break;
            case DISCONNECTING:
                connectionStatusMessage.append(context.getString(R.string.connection_disconnecting_from));
                break;
            case ERROR:
                connectionStatusMessage.append(context.getString(R.string.connection_error_connecting_to));
                break;
        }
        connectionStatusMessage.append(" ").append(host);
        return connectionStatusMessage.toString();
    }
    @Override
    public boolean equals(Object o) {
        if(! (o instanceof TcpConnection)) return false;
        TcpConnection connection = (TcpConnection) o;
        // Compares only the handle; host, port and status are ignored.
        return this.clientHandle.equals(connection.clientHandle);
    }

    public int getPort() {
        return port;
    }

    public Inet4Address getHostName() {
        return host;
    }

    public TcpClient getClient() {
        return client;
    }

    /**
     * @return key to use it in cypher
     */
    public byte getCipherKey() {
        return cipherKey;
    }
    /**
     * {@link TcpConnection#getCipherKey()}
     * @param cipherKey
     */
    public void setCipherKey(byte cipherKey) {
        this.cipherKey = cipherKey;
    }

    public void registerChangeListener(PropertyChangeListener listener) {
        // Duplicates are not checked, so a listener registered twice receives each event twice.
        listeners.add(listener);
    }

    private void notifyListeners(PropertyChangeEvent event) {
        for(PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    public enum ConnectionStatus  {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
    }
}
