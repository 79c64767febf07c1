package edu.lormedex.sdb.remote;

/**
 * The receiving half of a bulk data channel. A client fills in the address of
 * the server's data port and then asks for transfers of a known size.
 */
public abstract class DataReceiver {
	protected String serverIP;
	protected int serverDataPort;

	public void setServerIP(String ip) {
		serverIP = ip;
	}

	public void setServerDataPort(int port) {
		serverDataPort = port;
	}

	/**
	 * Receives exactly size bytes into dst.
	 * @return 0 when the transfer is complete, 1 when it failed
	 */
	public abstract int ReceiveData(byte[] dst, int size);

	/**
	 * Releases the sockets held by this receiver.
	 */
	public abstract void freeResource();
}
