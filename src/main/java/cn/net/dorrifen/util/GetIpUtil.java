/*
 * Lists this machine's non-loopback IPv4 addresses by scanning every network interface, and
 * returns the first one found as the local address.
 */
package cn.net.dorrifen.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * 本机 IP 地址工具类
 */
public class GetIpUtil {

	/**
	 * 本机所有非回环 IPv4 地址；无法读取网卡时返回 null
	 */
	public static Collection<String> getAllNoLoopbackAddresses() {
		List<String> addresses = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The null check covers getNetworkInterfaces returning null when the host has no
			// interfaces; interfaces are not filtered by whether they are up.
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> inets = interfaces.nextElement().getInetAddresses();
				while (inets.hasMoreElements()) {
					InetAddress inet = inets.nextElement();
					if (inet instanceof Inet4Address && !inet.isLoopbackAddress()) {
						addresses.add(inet.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// A SocketException gives null, while a machine with no matching address gives an
			// empty list; callers must handle both.
			return null;
		}
		return addresses;
	}

	/**
	 * 本机第一个非回环 IPv4 地址；没有时为 null
	 */
	public static String getFirstNoLoopbackAddress() {
		Collection<String> addresses = getAllNoLoopbackAddresses();
		// The first address depends on interface enumeration order, which the platform decides.
		return addresses == null || addresses.isEmpty() ? null : addresses.iterator().next();
	}
}
