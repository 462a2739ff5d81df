// Stand-in for the platform library com.bellerex.util.utils: this machine's network identity.
package com.bellerex.util.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetUtil {

    /** MAC of the first up, non-loopback interface as "0A-1B-…", else the host name. */
    public static String getLocalMac() {
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics != null && nics.hasMoreElements()) {
                NetworkInterface nic = nics.nextElement();
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                byte[] mac = nic.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // fall through to the host name
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
