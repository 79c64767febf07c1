package edu.lormedex.sdb.remote;

import java.net.InetAddress;

/**
 * The sending half of a bulk data channel, used on the server side. It sends
 * from its own data port to the client named by setClientIP.
 */
public abstract class Sender {
	protected int serverDataPort;
	protected String clientIP;

	public void setServerDataPort(int port) {
		serverDataPort = port;
	}

	public void setClientIP(String newIP) {
		clientIP = newIP;
	}

	public void setClientIP(InetAddress newAddress) {
		clientIP = newAddress.getHostAddress();
	}

	/**
	 * Sends the first size bytes of bytes.
	 * @return 0 when the transfer is complete, 1 when it failed
	 */
	public abstract int SendData(byte[] bytes, int size);

	/**
	 * Releases the sockets held by this sender.
	 */
	public abstract void freeResource();
}
