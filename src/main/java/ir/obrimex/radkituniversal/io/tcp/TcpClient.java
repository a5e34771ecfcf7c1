/*
 * Manages one socket to a remote host and its whole life cycle. connect blocks for up to 3 s, then
 * starts a ReceiveHandler thread that forwards each chunk it reads, and when the heartbeat is
 * enabled it starts a Heartbeat that closes the socket if the remote goes silent. A failed attempt
 * or a lost link calls reconnect, which sleeps 10 s on the current thread and then calls connect
 * again on a new thread; this repeats until stopClient sets mUserTerminated and clears mReconnect.
 * Each send writes on a thread of its own, and every listener is read when its event fires, so a
 * setter can replace it after construction.
 */
package ir.obrimex.radkituniversal.io.tcp;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public class TcpClient {
    private static final String TAG = "TcpClient";
    /**
     * Milliseconds a single connect attempt may take.
     */
    private static final int mConnectionTimeout = 3000;
    /**
     * Milliseconds to wait between a failure and the next attempt.
     */
    private static final int mReconnectInterval = 10000;
    private Socket mSocket;
    private DataOutputStream mOut;
    private String mRemoteIp;
    private int mPort;

    /**
     * Set only by stopClient and never cleared, so once a client is stopped, connect always
     * returns at once.
     */
    private volatile boolean mUserTerminated;
    private volatile boolean mReconnect;
    private volatile Heartbeat mHeartbeat;
    private boolean mRunHeartbeat;
    private int mHeartbeatInterval;
    private int mHeartbeatStartDelay;

    private OnMessageReceived mMessageListener;
    private OnDisconnect mDisconnectListener;
    private OnConnectionError mConnectionErrorListener;
    private OnConnect mConnectListener;

    public TcpClient(OnConnect onConnect, OnDisconnect onDisconnect, OnConnectionError onConnectionError, OnMessageReceived onMessageReceived, boolean reconnect, boolean heartbeat) {
        this.mConnectListener = onConnect;
        this.mDisconnectListener = onDisconnect;
        this.mConnectionErrorListener = onConnectionError;
        this.mMessageListener = onMessageReceived;
        this.mReconnect = reconnect;
        this.mUserTerminated = false;
        this.mRunHeartbeat = heartbeat;
        // Milliseconds: a pulse every 25 s, with the first pulse 10 s after connecting.
        this.mHeartbeatInterval = 25000;
        mHeartbeatStartDelay = 10000;
    }

    void connect(final String ipAddress, final int port) {
        mRemoteIp = ipAddress;
        mPort = port;
        try {
            // stopClient sets this flag, which ends the reconnect chain the next time connect is
            // entered.
            if (mUserTerminated) {
                Log.i(TAG, "Connecting to " + getRemoteIp() + ":" + getPort() + " is terminated by user. On PID: " + Thread.currentThread().getId());
                return;
            }

            // A second connect call while connected returns without callbacks or a new receive
            // thread.
            if (isConnected()) {
                return;
            }

            // Each attempt creates a new socket and overwrites the field; later sends and closes
            // use only the newest socket.
            mSocket = new Socket();
            mSocket.connect(new InetSocketAddress(InetAddress.getByName(ipAddress), port), mConnectionTimeout);

            Log.i(TAG, "Connected to " + mSocket.getRemoteSocketAddress() + " on PID: " + Thread.currentThread().getId());

            // The connect listener fires before the output stream exists. If getOutputStream then
            // fails, the socket is closed and connect returns with no error callback and no retry.
            if (mConnectListener != null)
                mConnectListener.connected(mSocket);

            try {
                mOut = new DataOutputStream(mSocket.getOutputStream());
            } catch (Exception e) {
                e.printStackTrace();
                mSocket.close();
                return;
            }

            ReceiveHandler receiveHandler = new ReceiveHandler(mSocket, new OnMessageReceived() {
                @Override
                public void messageReceived(byte[] message) {
                    Log.i(TAG, "Message Received from " + getRemoteIp() + ":" + getPort() + ": " + Arrays.toString(message) + " on PID: " + Thread.currentThread().getId());
                    // Any incoming data, not only a reply to the pulse, counts as a sign of life
                    // for the heartbeat.
                    if (mHeartbeat != null)
                        mHeartbeat.sayImAwake();
                    if (mMessageListener != null)
                        mMessageListener.messageReceived(message);

                }
            }, new OnDisconnect() {
                @Override
                public void disconnected(Socket socket) {
                    Log.i(TAG, "Disconnected from " + getRemoteIp() + ":" + getPort() + " on PID: " + Thread.currentThread().getId());
                    // The old heartbeat is stopped first, so its timeout check cannot close the
                    // socket of the connection that replaces this one.
                    disableHeartbeat();
                    if (mDisconnectListener != null)
                        mDisconnectListener.disconnected(mSocket);
                    // The receive thread sleeps here, then hands the reconnect to a new thread.
                    reconnect(ipAddress, port);
                }
            });
            receiveHandler.start();

            if (mRunHeartbeat) {
                // The pulse is a single zero byte.
                enableHeartbeat(new byte[]{0}, mHeartbeatInterval, mHeartbeatStartDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mConnectionErrorListener != null)
                mConnectionErrorListener.connectionError(e, new InetSocketAddress(ipAddress, port));
            // The error listener fires on every failed attempt, so with reconnect on it fires once
            // every 10 s while the host is unreachable.
            reconnect(ipAddress, port);
        }
    }

    private void reconnect(final String ipAddress, final int port) {
        // When mReconnect is false the chain stops here and no further attempt is made.
        if (mReconnect) {
            Log.i(TAG, "Connection error (" + getRemoteIp() + ":" + getPort() + "). Sleep for " + mReconnectInterval + "(ms) and try to reconnect. On PID: " + Thread.currentThread().getId());
            //sleep till next retry
            try {
                Thread.sleep(mReconnectInterval);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "Try to reconnect to " + getRemoteIp() + ":" + getPort() + " on PID: " + Thread.currentThread().getId());
            // Gets the same address and port as the failed attempt, on a new thread, so the stack
            // of the failed one ends instead of growing with every retry.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connect(ipAddress, port);
                }
            }).start();
        }
    }

    void send(String message) {
        // getBytes uses the platform default charset.
        send(message.getBytes());
    }

    void send(final byte[] message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked when the thread runs: before the first connection mOut is null and the
                // message is dropped. mSocket is never null here, because mOut is only created
                // after it.
                if (mOut != null && mSocket.isConnected()) {
                    try {
                        mOut.write(message);
                        mOut.flush();
                        Log.i(TAG, "Message sent to " + getRemoteIp() + ":" + getPort() + ": " + Arrays.toString(message));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    void stopClient() {
        // Order matters: the flags are set first, so the disconnect fired when the socket closes
        // reaches reconnect with mReconnect false and ends the chain.
        mUserTerminated = true;
        mReconnect = false;
        disableHeartbeat();
        closeSocket();
    }

    void breakClient() {
        // Unlike stopClient it leaves the flags alone, so the disconnect that follows still
        // triggers a retry.
        closeSocket();
    }

    class ReceiveHandler extends Thread {
        private Socket socket;
        private OnMessageReceived onMessageReceived;
        private OnDisconnect onDisconnect;
        private byte[] recBuff;
        private boolean isRunning;

        ReceiveHandler(Socket socket, OnMessageReceived onMessageReceived, OnDisconnect onDisconnect) {
            // One read returns at most 1024 bytes, so a longer message arrives as several
            // callbacks, and two messages sent close together may arrive in one callback.
            this.recBuff = new byte[1024];
            this.socket = socket;
            this.onMessageReceived = onMessageReceived;
            this.onDisconnect = onDisconnect;
            setName("ReceiveHandler");
        }

        @Override
        public void run() {
            try {
                DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
                int recLen;
                isRunning = true;
                while (isRunning) {
                    // Blocks until data arrives, the stream ends (-1), or the socket is closed,
                    // which throws.
                    recLen = dataInputStream.read(recBuff);
                    if (recLen > 0 && onMessageReceived != null) {
                        byte[] msg = Arrays.copyOf(recBuff, recLen);
                        onMessageReceived.messageReceived(msg);
                    }
                    // End of stream is turned into an exception so that a close by the peer and an
                    // I/O error both go through the same disconnect path below.
                    if (recLen == -1)
                        throw new SocketException("recvfrom failed: ECONNTERM (Connection terminated by peer)");
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopHandler();
                if (onDisconnect != null) {
                    onDisconnect.disconnected(socket);
                }
            }
        }

        public void stopHandler() {
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isRunning = false;
            }
        }
    }

    void enableHeartbeat(byte[] message, int interval, int startDelay) {
        disableHeartbeat();
        // Only one heartbeat is meant to run per client. The old one is told to stop, but it may
        // still finish its current sleep before it exits.
        mHeartbeat = new Heartbeat(TcpClient.this, message, interval, startDelay);
        mHeartbeat.start();
    }

    void disableHeartbeat() {
        //stop heartbeat
        if (mHeartbeat != null) {
            mHeartbeat.stopHeartbeat();
        }
    }

    void setHeartbeatPulseMessage(byte[] message) {
        if (mHeartbeat != null) {
            mHeartbeat.setPulseMessage(message);
        }
    }

    void setHeartbeatInterval(int interval) {
        mHeartbeat.setPulseInterval(interval);
    }

    private void closeSocket() {
        try {
            // Closing the stream from getOutputStream also closes the socket; the explicit close
            // below still covers the case where mOut was never created.
            if (mOut != null)
                mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean getTryToReconnect() {
        return mReconnect;
    }

    void setTryToReconnect(boolean tryToReconnect) {
        mReconnect = tryToReconnect;
    }

    Boolean isConnected() {
        // Socket.isConnected stays true after close, so isClosed is also checked to report a live
        // link.
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    public String getRemoteIp() {
        return mRemoteIp;
    }

    public int getPort() {
        return mPort;
    }

    void setOnMessageReceived(OnMessageReceived onMessageReceived) {
        mMessageListener = onMessageReceived;
    }

    void setOnConnect(OnConnect onConnect) {
        mConnectListener = onConnect;
    }

    void setOnConnectionError(OnConnectionError onConnectionError) {
        mConnectionErrorListener = onConnectionError;
    }

    void setOnDisconnect(OnDisconnect onDisconnect) {
        mDisconnectListener = onDisconnect;
    }
    
    public interface OnConnect {
        void connected(Socket socket);
    }

    public interface OnDisconnect {
        void disconnected(Socket socket);
    }

    public interface OnConnectionError {
        void connectionError(Exception e, SocketAddress remoteSocketAddress);
    }

    public interface OnMessageReceived {
        void messageReceived(byte[] message);
    }
}
