package com.quatatec.pcontrollerClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkHelper {

	/**
	 * Returns the first non-loopback IPv4 address of the device's interfaces as text, or null
	 * when there is none (no Wi-Fi).
	 */
	public static String getLocalIpAddress() {
		try {
			// This returns null when the device has no interfaces, hence the null check in the
			// loop.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// An address of four bytes is IPv4. IPv6 addresses have 16 bytes and are
					// skipped.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			BaseHelper.log("NetworkHelper", e.toString());
		}
		return null;
	}
}
