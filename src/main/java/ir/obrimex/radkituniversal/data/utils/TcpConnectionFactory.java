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
 * Builds one TCP connection per non-BUS device that has an address: its local IP, or its remote
 * one in STATIC mode.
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
            if (device.getIpMode() == ObrimexDeviceIpMode.STATIC) {
                // STATIC mode replaces both address and port with the remote values.
                remoteIP = device.getRemoteIp();
                remotePort = device.getRemotePort();
            }
            if (remoteIP == null) continue;

            result.add(TcpConnection.createConnection(device.getSerialNumber(), remoteIP, remotePort, context));
        }

        return result;
    }
}
