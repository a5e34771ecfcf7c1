package ir.obrimex.radkituniversal.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Small network and text helpers: the device's own address, the CRC-16/XMODEM of device replies,
 * Persian digits for labels and the hex address form sent by GSM devices.
 */
public class NetUtils {

    /**
     * Returns the address of the first interface that is up and has a non-loopback address of the
     * wanted family (IPv6 without its zone suffix, upper case), or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.isUp() || intf.isLoopback()) continue;
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String sAddr = addr.getHostAddress();
                    boolean isIPv4 = sAddr.indexOf(':') < 0;
                    if (useIPv4) {
                        if (isIPv4)
                            return sAddr;
                    } else if (!isIPv4) {
                        int delim = sAddr.indexOf('%');
                        return delim < 0 ? sAddr.toUpperCase(Locale.US) : sAddr.substring(0, delim).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * CRC-16/XMODEM (polynomial 0x1021, initial value 0, no reflection), 0..0xFFFF.
     */
    public static int calculateCRC16XMODEM(byte[] bytes) {
        int crc = 0x0000;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0)
                    crc = (crc << 1) ^ 0x1021;
                else
                    crc <<= 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Replaces the digits 0-9 with the Persian digits U+06F0-U+06F9; other characters are kept.
     */
    public static String convertToPersianDigits(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9')
                sb.append((char) ('\u06F0' + (c - '0')));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Converts 8 hex digits, most significant byte first, to a dotted address:
     * "C0A80101" -> "192.168.1.1".
     */
    public static String convertHexToIP(String hex) {
        long value = Long.parseLong(hex.trim(), 16);
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
