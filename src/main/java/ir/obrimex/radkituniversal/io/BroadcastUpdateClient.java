package ir.obrimex.radkituniversal.io;

import android.util.Log;

import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.security.SecurityProtocol;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.radkituniversal.utils.NetUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically sends a broadcast message to the entire network, using
 * UDP (port 56792), addressed to LAN devices. The interval between
 * probe packets and the maximum number of allowed attempts can be configured
 * using the related fields declared at the top of the class.
 * <p>
 * Responding devices will be reported to a listener, which can be registered
 * via {@link #setOnDeviceDiscoveredListener(DeviceDiscoveredListener)
 * setOnDeviceDiscoveredListener}.
 */
public class BroadcastUpdateClient implements Runnable {
    private static final String LOG_TAG = "DiscoveryClient";
    private static final int PROBE_MAX_ATTEMPTS = 1;

    private static final int PROBE_INTERVAL_MS = 1000;

    private final Timer mProbeTimer;

    private final Inet4Address mBroadcastAddress;
    private final DatagramSocket mSocket;
    private final boolean mSecureProtocol = true;
    private final Object mLock = new Object();

    private DeviceDiscoveredListener mListener;
    private int mProbeCounter;
    private final TimerTask mProbeTimerTask;
    private volatile int mScanCounter;
    private final String mUpdateCommand;

    public BroadcastUpdateClient(Inet4Address broadcastAddress, String updateCommand) {
        mBroadcastAddress = broadcastAddress;
        this.mUpdateCommand=updateCommand;
        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            Log.e(LOG_TAG, "Could not create broadcast client socket.", e);
            throw new RuntimeException();
        }

        mProbeTimer = new Timer();
        mProbeCounter = 0;
        mProbeTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mProbeCounter++ < PROBE_MAX_ATTEMPTS)
                    sendProbe();
                else {
                    // Broadcast attempts used up: send to every host of the local /24 subnet
                    final String ipA = NetUtils.getIPAddress(true);
                    String sourceIPAddress = ipA.substring(0, ipA.lastIndexOf('.') + 1);

                    mScanCounter = 0;
                    for (int i = 1; i < 255; i++) {
                        final String packetAddress = sourceIPAddress + i;

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    InetAddress b=InetAddress.getByName(packetAddress);
                                    DatagramPacket infoPack = makeRequestPacketSingle(mUpdateCommand,b);
                                    mSocket.send(infoPack);
                                } catch (SocketException ignored) {
                                } catch (IOException ignored) {
                                    Log.e("Udp Send:", "IO Error:", ignored);
                                }
                                finally {
                                    synchronized (mLock) {
                                        mScanCounter++;
                                    }
                                }

                            }
                        }).start();
                    }

                    while (mScanCounter < 254) ;

                    Log.e("Udp:", "SCAN DONE " + mScanCounter);
                    stop();
                }
            }
        };

        Log.i(LOG_TAG,
                "Starting client on address " + broadcastAddress);
    }

    /**
     * UDP client entry point. Periodically sends broadcast probes, and listens
     * for incoming responses.
     */
    @Override
    public void run() {

        Log.i(LOG_TAG, "Broadcast client thread starting.");
        byte[] buffer = new byte[256];
        mProbeTimer.schedule(mProbeTimerTask, 0, PROBE_INTERVAL_MS);
        try {
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    mSocket.receive(p);
                    handleResponsePacket(p);
                } catch (InterruptedIOException iioe) {
                    // just listen again
                }
            }
        } catch (IOException ioe) {

        }
        mProbeTimer.cancel();
        Log.i(LOG_TAG, "Exiting client loop.");
        mProbeTimer.cancel();
    }

    private void sendProbe() {

        DatagramPacket infoPack = makeRequestPacket(mUpdateCommand, mSocket.getLocalPort());
        try {
            mSocket.send(infoPack);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception sending broadcast probe", e);
        }
    }

    /**
     * Closes the broadcast socket, forcing the run method to gracefully stop.
     */
    public void stop() {
        if (mSocket != null)
            mSocket.close();
    }

    private DatagramPacket makeRequestPacket(String updateCommand,
                                             int serverPort) {
        byte[] bmess = updateCommand.getBytes();
        bmess = SecurityProtocol.codeByConstant(bmess);
        DatagramPacket request = new DatagramPacket(bmess, bmess.length,
                mBroadcastAddress, Constants.BROADCAST_PORT);


        return request;
    }

    private DatagramPacket makeRequestPacketSingle(
            String updateCommand,InetAddress address) {
        byte[] bmess = updateCommand.getBytes();
        bmess = SecurityProtocol.codeByConstant(bmess);

        DatagramPacket request = new DatagramPacket(bmess, bmess.length,
                address, Constants.BROADCAST_PORT);


        return request;
    }

    private void handleResponsePacket(DatagramPacket response) {
        Inet4Address address;
        int port;
        String updateStatus;

        byte[] rawData = response.getData();

        rawData = SecurityProtocol.decodeByConstant(rawData);

        updateStatus = new String(rawData, 0, response.getLength());

        address = (Inet4Address) response.getAddress();
        port = response.getPort();

        BroadcastAdvertisement advert=new BroadcastAdvertisement(updateStatus, address,port);
        if (mListener != null)
            mListener.onDeviceDiscovered(advert);
    }

    /**
     * Sets the callback that will be invoked when a new device is discovered.
     */
    public void setOnDeviceDiscoveredListener(
            final DeviceDiscoveredListener listener) {
        mListener = listener;
    }

    /**
     * Callback that is invoked when a local device responds.
     */
    public interface DeviceDiscoveredListener {
        /**
         * Invoked when a broadcast response is received from a local device.
         * Passes the remote device's descriptor.
         */
        void onDeviceDiscovered(BroadcastAdvertisement advert);
    }

    /**
     * Generic class for all discoverable device responses.
     */
    public final class BroadcastAdvertisement {
        private final ObrimexDevice mDevice;


        BroadcastAdvertisement(String serialNum,
                               Inet4Address localIP, int localPort) {
            mDevice = new ObrimexDevice();
            mDevice.setSerialNumber(serialNum);
            mDevice.setLocalIP(localIP);
            mDevice.setLocalPort(localPort);

        }

        /**
         * Gets a the device descriptor.
         */
        public ObrimexDevice getDevice() {
            return mDevice;
        }
    }
}
