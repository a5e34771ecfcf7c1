/*
 * Finds devices on the local network over UDP. A Timer task first sends an encoded request to the
 * broadcast address; once the attempt limit is used up, it sends the same request from separate
 * threads to every host .1 to .254 under the local address's last-dot prefix, then closes the
 * socket. run() schedules that task and, on the same socket, receives replies until the socket is
 * closed, passing each one to handleResponsePacket. That method decodes the reply, checks a
 * trailing CRC on busmaster replies, splits the reply on colons and reports the device and any
 * sub-devices to the listener as BroadcastAdvertisement objects.
 */
package ir.obrimex.radkituniversal.io;

import android.util.Log;

import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.security.SecurityProtocol;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.radkituniversal.utils.NetUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically sends a broadcast message to the entire network, using
 * UDP (port 56792), searching for LAN devices. The interval between
 * probe packets and the maximum number of allowed attempts can be configured
 * using the related fields declared at the top of the class.
 * <p>
 * Discovered devices will be reported to a listener, which can be registered
 * via {@link #setOnDeviceDiscoveredListener(DeviceDiscoveredListener)
 * setOnDeviceDiscoveredListener}.
 */
public class BroadcastDiscoveryClient implements Runnable {
    private static final String LOG_TAG = "DiscoveryClient";
    /**
     * With the value 1, the first timer tick sends the broadcast probe and the second tick,
     * PROBE_INTERVAL_MS later, starts the per-host scan.
     */
    private static final int PROBE_MAX_ATTEMPTS = 1;

	/**
	 * Period of the probe timer, so with one attempt allowed the unicast scan begins 2000 ms after
	 * run() schedules the task.
	 */
	private static final int PROBE_INTERVAL_MS = 2000;

    private final Timer mProbeTimer;

    private final Inet4Address mBroadcastAddress;
    /**
     * One socket sends both broadcast and unicast requests and receives every reply, so replies
     * arrive on its system-chosen local port; closing it is what ends run().
     */
    private final DatagramSocket mSocket;
    private final boolean mSecureProtocol = true;
    /**
     * Guards the increments of mScanCounter from the 254 sender threads, because ++ on a volatile
     * field is not atomic.
     */
    private final Object mLock = new Object();

    private DeviceDiscoveredListener mListener;
    /**
     * Touched only on the Timer thread; it counts ticks so that every tick after the first
     * PROBE_MAX_ATTEMPTS takes the scan branch.
     */
    private int mProbeCounter;
    private final TimerTask mProbeTimerTask;
    /**
     * Counts scan threads that have finished, whether their send worked or not; the timer thread
     * waits for it to reach 254.
     */
    private volatile int mScanCounter;
    private final String mServiceName;

    public BroadcastDiscoveryClient( Inet4Address broadcastAddress,String serviceName) {
        mBroadcastAddress = broadcastAddress;
        this.mServiceName=serviceName;
        try {
            // The socket is bound to a port the system picks, and setBroadcast(true) allows sends
            // to the broadcast address.
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            Log.e(LOG_TAG, "Could not create broadcast client socket.", e);
            // Socket failure becomes an unchecked exception, so no instance is created without a
            // usable socket.
            throw new RuntimeException();
        }

        mProbeTimer = new Timer();
        mProbeCounter = 0;
        mProbeTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Post-increment: tick 1 compares 0 < 1 and broadcasts; tick 2 compares 1 < 1,
                // which fails, so it scans.
                if (mProbeCounter++ < PROBE_MAX_ATTEMPTS)
                    sendProbe();
                else {
                    // Broadcast attempts used up: probe every host of the local /24 subnet
                    final String ipA = NetUtils.getIPAddress(true);
                    String sourceIPAddress = ipA.substring(0, ipA.lastIndexOf('.') + 1);

                    mScanCounter = 0;
                    // The loop runs for i = 1 to 254, which starts 254 threads and matches the
                    // count the wait loop below checks.
                    for (int i = 1; i < 255; i++) {
                        final String packetAddress = sourceIPAddress + i;

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    InetAddress b=InetAddress.getByName(packetAddress);
                                    DatagramPacket infoPack = makeRequestPacketSingle(b);
                                    mSocket.send(infoPack);
                                } catch (SocketException ignored) {
                                } catch (IOException ignored) {
                                    Log.e("Udp Send:", "IO Error:", ignored);
                                }
                                finally {
                                    // Because the increment is in finally, the counter advances
                                    // even when a lookup or send throws, so the wait below can
                                    // reach 254.
                                    synchronized (mLock) {
                                        mScanCounter++;
                                    }
                                }

                            }
                        }).start();
                    }

                    while (mScanCounter < 254) ;

                    // This runs on the timer thread once all 254 sends have finished; stop() then
                    // closes the socket, so receive() in run() throws and the receive loop ends.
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
        // The same buffer is reused for every receive, so each reply is handled before the next
        // one overwrites it; datagrams longer than 1024 bytes are cut short.
        byte[] buffer = new byte[1024];
        // A delay of 0 sends the first broadcast at once on the Timer's own thread, while this
        // thread goes on to block in receive().
        mProbeTimer.schedule(mProbeTimerTask, 0, PROBE_INTERVAL_MS);
        try {
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    // This blocks until a datagram arrives; after stop() closes the socket it
                    // throws SocketException, an IOException, which leaves the outer try.
                    mSocket.receive(p);
                    handleResponsePacket(p);
                } catch (InterruptedIOException iioe) {
                    // just listen again
                }
            }
        } catch (IOException ioe) {

        }
        // Cancelling the timer stops further ticks once receiving has ended.
        mProbeTimer.cancel();
        Log.i(LOG_TAG, "Exiting client loop.");
        mProbeTimer.cancel();
    }

    private void sendProbe() {

        DatagramPacket infoPack = makeRequestPacket(mServiceName, mSocket.getLocalPort());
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

    private DatagramPacket makeRequestPacket(String serviceName,
                                             int serverPort) {
        // Only this fixed request, encoded, is sent to the broadcast address on
        // Constants.BROADCAST_PORT; the method's arguments do not appear in the packet.
        byte[] bmess = "rad".getBytes();
        bmess = SecurityProtocol.codeByConstant(bmess);
        DatagramPacket request = new DatagramPacket(bmess, bmess.length,
                mBroadcastAddress, Constants.BROADCAST_PORT);


        return request;
    }

    private DatagramPacket makeRequestPacketSingle(
                                             InetAddress address) {
        byte[] bmess = "rad".getBytes();
        bmess = SecurityProtocol.codeByConstant(bmess);

        DatagramPacket request = new DatagramPacket(bmess, bmess.length,
                address, Constants.BROADCAST_PORT);


        return request;
    }

    private void handleResponsePacket(DatagramPacket response) {
        ObrimexDeviceType deviceType;
        Inet4Address address;
        int port;

        // getData returns the whole backing buffer, so only the first response.getLength() bytes
        // belong to this reply.
        byte[] rawData = response.getData();

            byte[] rm = SecurityProtocol.decodeByConstant(rawData);

            // CRC Check Parts
            if (rm.length > 0 && rm[0] == 'B') {
                // For replies whose first decoded byte is 'B', the last two bytes within the
                // received length hold a big-endian CRC16-XMODEM over the bytes before them; on a
                // mismatch the reply is dropped.
                byte[] crc16_bytes = new byte[2];
                System.arraycopy(rawData, response.getLength() - 2, crc16_bytes,
                        0, 2);
                // Signum 1 reads the two bytes as unsigned, e.g. 0xA1 0x0F gives 41231 and not a
                // negative value.
                BigInteger crc = new BigInteger(1, crc16_bytes);

                // Create Byte Array Without CRC
                byte[] rmNew = new byte[response.getLength() - 2];
                System.arraycopy(rawData, 0, rmNew, 0, response.getLength() - 2);

                // Calculate CRC
                int localCRC = NetUtils.calculateCRC16XMODEM(rmNew);

                // Compare and Decide
                if (crc.intValue() != localCRC)
                    return;
            }

            rawData = rm;

        // The string is built only from the received length, so bytes left from an earlier, longer
        // reply in the shared buffer are excluded.
        String responseStr = new String(rawData, 0, response.getLength());

        // A plain reply has exactly 9 colon-separated fields; a busmaster reply has "B", a
        // sub-device count, the 9 device fields, and then three fields for each sub-device.
        String[] pieces = responseStr.trim().split(":");
        String[] devicePieces = pieces;
        String[] subDevicePieces = null;

        // Busmaster like device
        if (pieces.length >= 11 && pieces[0].equals("B")) {
            int subDevicesCount;
            try {
                subDevicesCount = Integer.parseInt(pieces[1]);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "Malformed UDP response: " + responseStr);
                return;
            }

            // Each sub-device takes three fields after the busmaster's own
            if (subDevicesCount < 0 || subDevicesCount > (pieces.length - 11) / 3) {
                Log.w(LOG_TAG, "Malformed UDP response: " + responseStr);
                return;
            }

            // The check above keeps newSize within pieces.length - 11, e.g. 17 pieces allow at
            // most (17-11)/3 = 2 sub-devices, so the copy below stays in bounds.
            int newSize = subDevicesCount * 3;

            devicePieces = new String[9];
            subDevicePieces = new String[newSize];

            // Busmaster's own fields, then three fields per sub-device
            System.arraycopy(pieces, 2, devicePieces, 0, 9);
            // Any trailing fields beyond count times three are ignored.
            System.arraycopy(pieces, 11, subDevicePieces, 0, newSize);
        }
        else if (pieces.length != 9) {
            Log.w(LOG_TAG, "Malformed UDP response: " + responseStr);
            return;
        }

        try {
            // Field order taken from the constructor call below: 0 device code, 1 serial, 2
            // firmware, 3 server FQDN, 4 server port, 5 user, 6 pass, 7 local token, 8 internet
            // token.
            int code = Integer.parseInt(devicePieces[0]);

            deviceType = Constants.getDeviceTypeFromDeviceCode(code);
            if (deviceType == null) {
                Log.w(LOG_TAG, "Malformed response: unknown device type " + code);
                return;
            }

            int portNumber = Integer.parseInt(devicePieces[4]);

            address = (Inet4Address) response.getAddress();
            port = response.getPort();

            Log.v(LOG_TAG, "Broadcast response: " + deviceType.name() + ", " + address
                    + ", " + portNumber);

            // Check FQDN
            if (!devicePieces[3].endsWith("device-cloud.example")) return;

            // The listener is called synchronously on the thread running run(), so slow work here
            // delays receiving the next reply.
            if (mListener != null)
                mListener.onDeviceDiscovered(new BroadcastAdvertisement(
                        deviceType,
                        ObrimexDeviceConnectionType.LAN,
                        null,
                        devicePieces[1],
                        Integer.parseInt(devicePieces[2]),
                        // Service FQDN
                        devicePieces[3],
                        Integer.parseInt(devicePieces[4]),
                        devicePieces[5],
                        devicePieces[6],
                        devicePieces[7],
                        devicePieces[8],
                        address, port));

            if (subDevicePieces == null) return;

            // This count is the one already validated above, so index + 2 never goes past the end
            // of subDevicePieces.
            int devCount = Integer.parseInt(pieces[1]);

            for (int i = 0; i < devCount; i++) {
                int index = i * 3;
                String dCode = subDevicePieces[index];
                String SN = subDevicePieces[index + 1];
                String FV = subDevicePieces[index + 2];

                int dCodeD = Integer.parseInt(dCode);
                deviceType = Constants.getDeviceTypeFromDeviceCode(dCodeD);
                if (deviceType == null) {
                    Log.w(LOG_TAG, "Malformed response: unknown device type "
                            + dCodeD);
                    // An unknown sub-device code stops the remaining sub-devices, but the
                    // busmaster and the sub-devices before it have already been reported.
                    return;
                }

                // Sub-devices are reported as BUS connections tied to the busmaster's serial, with
                // empty server fields and no local address.
                if (mListener != null)
                    mListener.onDeviceDiscovered(new BroadcastAdvertisement(
                            deviceType,
                            ObrimexDeviceConnectionType.BUS,
                            // Bus master serial
                            devicePieces[1],
                            SN,
                            Integer.parseInt(FV),
                            "",
                            0,
                            "",
                            "",
                            "",
                            "",
                            null, 0));
            }

        } catch (NumberFormatException e) {
            // A non-numeric field anywhere, including a sub-device firmware value, ends handling
            // of this reply, but callbacks that have already fired are not undone.
            Log.w(LOG_TAG, "Malformed UDP response: " + responseStr, e);
        }
    }

    /**
     * Sets the callback that will be invoked when a new device is discovered.
     */
    public void setOnDeviceDiscoveredListener(
            final DeviceDiscoveredListener listener) {
        // While no listener is set, replies are still parsed but their results are dropped.
        mListener = listener;
    }

    /**
     * Callback that is invoked when a local device is discovered.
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

        BroadcastAdvertisement(ObrimexDeviceType deviceType,ObrimexDeviceConnectionType connectionType,
                               String busMasterDeviceSerial, String serialNumber, int fwVersion,
                               String serverAddress, int serverPort,
                               String user, String pass,
                               String localToken, String internetToken,
                               Inet4Address localIP, int localPort) {
            mDevice = new ObrimexDevice();
            mDevice.setDeviceType(deviceType);
            mDevice.setConnectionType(connectionType);
            mDevice.setBusMasterDeviceSerial(busMasterDeviceSerial);
            // Every advertisement is marked LAN-connected, including BUS sub-devices reached
            // through a busmaster.
            mDevice.setLanConnected(true);
            mDevice.setSerialNumber(serialNumber);
            mDevice.setFirmwareVersion(fwVersion);
            mDevice.setServerAddress(serverAddress);
            mDevice.setPortNumber(serverPort);
            mDevice.setUser(user);
            mDevice.setPass(pass);
            mDevice.setLocalToken(localToken);
            mDevice.setInternetToken(internetToken);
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
