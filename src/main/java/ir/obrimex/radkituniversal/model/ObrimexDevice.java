/*
 * Holds one controller device's identity, addressing, credentials and connection state. Most
 * fields are plain get/set pairs. Some getters substitute a default when the field is unset: the
 * connection type falls back to OFFLINE, the input names to the Constants defaults and the remote
 * IP to 0.0.0.0. The String overloads of the IP setters parse text into Inet4Address and store
 * null whenever parsing fails.
 */
package ir.obrimex.radkituniversal.model;

import ir.obrimex.radkituniversal.utils.Constants;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class ObrimexDevice {
    private ObrimexDeviceType deviceType;
    private ObrimexDeviceConnectionType connectionType;
    /**
     * Serial of another device, kept as a String reference rather than an object, so it must be
     * resolved through a lookup such as HomeRoot.getDeviceBySerial.
     */
    private String busMasterDeviceSerial;
    /**
     * These two flags are set independently of connectionType; nothing here keeps them consistent
     * with it.
     */
    private boolean isLanConnected;
    private boolean isMqttConnected;
    private String serialNumber;
    private int firmwareVersion;
    private String serverAddress;
    private int portNumber;
    private String user;
    private String pass;
    private String localToken;
    private String internetToken;
    private Inet4Address localIP;
    private int localPort;
    private boolean isLocked;
    private String[] inputNames;
    private ObrimexDeviceIpMode ipMode;
    private Inet4Address remoteIp;
    private int remotePort;

    public ObrimexDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(ObrimexDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getLocalToken() {
        return localToken;
    }

    public void setLocalToken(String localToken) {
        this.localToken = localToken;
    }

    public String getInternetToken() {
        return internetToken;
    }

    public void setInternetToken(String internetToken) {
        this.internetToken = internetToken;
    }

    public Inet4Address getLocalIP() {
        return localIP;
    }

    public void setLocalIP(Inet4Address localIP) {
        this.localIP = localIP;
    }

    /**
     * InetAddress.getByName may resolve a host name, not only parse a dotted literal; an IPv6
     * result fails the cast, and that failure, like a lookup failure, is caught and leaves localIP
     * null.
     */
    public void setLocalIP(String localIP) {
        try {
            this.localIP = (Inet4Address) Inet4Address.getByName(localIP);
        } catch (Exception e) {
            this.localIP = null;
        }
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public void setInputNames(String[] names) {
        inputNames = names;
    }

    public ObrimexDeviceConnectionType getConnectionType() {
        // A device whose type was never set reports OFFLINE, so callers never receive null here.
        return connectionType == null ? ObrimexDeviceConnectionType.OFFLINE : connectionType;
    }

    public void setConnectionType(ObrimexDeviceConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String[] getInputNames() {
        if (inputNames == null) {
            // When no names were stored, the shared default list from Constants is returned, and
            // that is the array callers will see and could change.
            return Constants.getDefaultRelayInputNames();
        }
        return inputNames;
    }

    public String getBusMasterDeviceSerial() {
        return busMasterDeviceSerial;
    }

    public void setBusMasterDeviceSerial(String busMasterDeviceSerial) {
        this.busMasterDeviceSerial = busMasterDeviceSerial;
    }

    public ObrimexDeviceIpMode getIpMode() {
        return ipMode;
    }

    public void setIpMode(ObrimexDeviceIpMode ipMode) {
        this.ipMode = ipMode;
    }

    public boolean isLanConnected() {
        return isLanConnected;
    }

    public void setLanConnected(boolean lanConnected) {
        isLanConnected = lanConnected;
    }

    public boolean isMqttConnected() {
        return isMqttConnected;
    }

    public void setMqttConnected(boolean mqttConnected) {
        isMqttConnected = mqttConnected;
    }

    public Inet4Address getRemoteIp() {
        try {
            return remoteIp == null ? (Inet4Address) Inet4Address.getByName("0.0.0.0") : remoteIp;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setRemoteIp(Inet4Address remoteIp) {
        this.remoteIp = remoteIp;
    }

    /**
     * Same parsing as the String setLocalIP: any failure, including a non-IPv4 result, stores
     * null, and getRemoteIp then reports 0.0.0.0.
     */
    public void setRemoteIp(String localIP) {
        try {
            this.remoteIp = (Inet4Address) Inet4Address.getByName(localIP);
        } catch (Exception e) {
            this.remoteIp = null;
        }
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
}
