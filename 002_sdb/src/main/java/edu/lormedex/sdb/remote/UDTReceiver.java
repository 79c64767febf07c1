package edu.lormedex.sdb.remote;

import com.barchart.udt.net.NetSocketUDT;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Receives bulk data over UDT (reliable transfer on top of UDP), through the
 * socket classes of the barchart UDT bundle. Only the connection differs from
 * TCPReceiver: it connects lazily to the server's data port and keeps the
 * connection for later transfers.
 */
public class UDTReceiver extends TCPReceiver {

	public int connect() {
		try {
			sock = new NetSocketUDT();
			sock.connect(new InetSocketAddress(serverIP, serverDataPort));
			s_in = new DataInputStream(sock.getInputStream());
		} catch (IOException e) {
			System.out.println("Exception while connecting (UDT) to " + serverIP
					+ " at dataport " + serverDataPort + ": " + e);
			freeResource();
			return 1;
		}
		return 0;
	}
}
