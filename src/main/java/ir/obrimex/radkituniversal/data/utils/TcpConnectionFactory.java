package ir.obrimex.radkituniversal.data.utils;

import android.content.Context;

import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.tcp.TcpConnection;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceIpMode;
import ir.obrimex.radkituniversal.utils.Constants;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one TCP connection per non-BUS device that has a local IP.
 */
public class TcpConnectionFactory {
    public static List<TcpConnection> MakeDeviceConnections(Context context) {
        List<TcpConnection> result = new ArrayList<>();
        for (ObrimexDevice device : DataProvider.getInstance(context).getHome().getAllDevices()) {
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) continue;

            Inet4Address remoteIP;
            int remotePort;
            remoteIP = device.getLocalIP();
            // Port 1720 on the local IP is used unless the device is in STATIC mode.
            remotePort = Constants.TCP_DEFAULT_PORT;
            // Devices without a local IP are skipped even when STATIC mode would give a remote
            // address.
            if (remoteIP == null) continue;

            if (device.getIpMode() == ObrimexDeviceIpMode.STATIC) {
                // STATIC mode replaces both address and port with the remote values, which may be
                // null here.
                remoteIP = device.getRemoteIp();
                remotePort = device.getRemotePort();
            }

            result.add(TcpConnection.createConnection(device.getSerialNumber(), remoteIP, remotePort, context));
        }

        return result;
    }
}
