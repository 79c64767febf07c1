package edu.lormedex.sdb.remote;

import com.barchart.udt.net.NetSocketUDT;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Receives bulk data over UDT (reliable transfer on top of UDP), through the
 * socket classes of the barchart UDT bundle. It connects lazily to the server's
 * data port and keeps the connection for later transfers, as TCPReceiver does.
 */
public class UDTReceiver extends DataReceiver {
	NetSocketUDT sock;
	DataInputStream s_in;

	public UDTReceiver() {
		serverIP = null;
		serverDataPort = 0;
		sock = null;
		s_in = null;
	}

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

	public void freeResource() {
		try {
			if (sock != null)
				sock.close();
		} catch (IOException exception) {
			System.out.println("Exception while closing UDT socket");
		}
		sock = null;
		s_in = null;
	}

	public synchronized int ReceiveData(byte[] dst, int size) {
		int ret = 1;

		if (s_in == null) {
			int retry_times = 5;
			int count = 0;
			while (ret == 1 && count < retry_times) {
				ret = connect();
				count++;
				if (ret == 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						System.out.println("Interrupted while sleeping");
					}
				}
			}

			if (s_in == null) {
				System.out.println("Failed after 5 trials, giving up!");
				return 1;
			}
		}

		try {
			s_in.readFully(dst, 0, size);
		} catch (IOException ioex) {
			System.out.println(" IO exception " + ioex.toString());
			freeResource();
			return 1;
		}
		return 0;
	}
}
