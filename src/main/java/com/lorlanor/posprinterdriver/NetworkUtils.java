/*
 * Walks every network interface and its addresses in the order the platform lists them and stops
 * at the first site-local IPv4 address. Null covers both the case of no match and a failed
 * interface lookup.
 */
package com.lorlanor.posprinterdriver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /** The first three octets of this device's site-local IPv4 address, e.g. "192.168.1", or null. */
    public static String getSubnet() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        String ip = address.getHostAddress();
                        // Keeps the text before the last dot, dropping the host octet.
                        return ip.substring(0, ip.lastIndexOf('.'));
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
}
