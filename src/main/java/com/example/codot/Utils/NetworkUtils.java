/*
 * Walks the network interfaces and formats the first hardware address it finds as colon-separated
 * upper-case hex, optionally limited to one interface name matched without regard to case; it
 * returns null when nothing matches or the lookup fails.
 */
package com.example.codot.Utils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
    public static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // A null name turns filtering off.
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] macBytes = intf.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }
                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Example: bytes 0x0a and 0xff produce "0a:ff:", which is trimmed below to
                    // "0a:ff" and upper-cased to "0A:FF".
                    macAddress.append(String.format("%02x:", b));
                }
                // Guards the trim against an empty address array, which yields an empty string.
                if (macAddress.length() > 0) {
                    macAddress.setLength(macAddress.length() - 1);
                }
                return macAddress.toString().toUpperCase();
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }
}
