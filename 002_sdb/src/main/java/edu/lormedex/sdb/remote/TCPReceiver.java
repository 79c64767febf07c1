/*
 * Reads fixed-size blocks of bytes from a TCP data connection to serverIP and serverDataPort,
 * which are fields inherited from DataReceiver. ReceiveData opens the connection lazily through
 * connect and then fills the caller's array completely. A read failure closes the socket through
 * freeResource, so the next ReceiveData call reconnects.
 */
package edu.lormedex.sdb.remote;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPReceiver extends DataReceiver {
	Socket sock;
	InetSocketAddress servAdd;
	DataInputStream s_in;

	public TCPReceiver() {
		serverIP = null;
		serverDataPort = 0;
		sock = null;
		servAdd = null;
		s_in = null;
	}

	public int connect() {
		try {
			sock = new Socket();
			servAdd = new InetSocketAddress(serverIP, serverDataPort);
			// A connect timeout of 0 waits without limit; only reads are bounded, by the timeout
			// set next, and a timed-out read throws an IOException that ReceiveData handles.
			sock.connect(servAdd, 0);
			// 30 second read timeout
			sock.setSoTimeout(30000);
			s_in = new DataInputStream(sock.getInputStream());

		} catch (IOException e) {
			System.out.println("Exception while connecting to " + serverIP 
					+ " at dataport " + serverDataPort);
			freeResource();
			return 1;
		}
		return 0;
	}

	public void freeResource() {
		try {
			if (s_in != null)
				s_in.close();
			if (sock != null)
				sock.close();
			// Nulling both fields is what makes ReceiveData treat the receiver as disconnected and
			// reconnect.
			s_in = null;
			sock = null;
		} catch (Exception exception) {
			System.out.println("Exception while closing sockets");
			System.exit(1);
		}
	}

	public synchronized int  ReceiveData(byte[] dst, int size) {
		int ret = 1;

		if (s_in == null) {
			// Up to five attempts, one second apart; if none succeeds the whole process exits.
			int retry_times = 5;
			int count = 0;
			while (ret == 1 && count < retry_times) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					System.out.println("Interrupted while sleeping");
				}
				// retry connect to server
				ret = connect();
				count++;
			}

			if (s_in == null) {
				System.out.println("Failed after 5 trials, giving up!");
				System.exit(1);
			} 
		}

		int offset = 0;
		try {
			while (offset < size) {
				// read may return fewer bytes than asked, so offset advances until exactly size
				// bytes are in dst; a size of 0 returns 0 at once.
				int num = s_in.read(dst, offset, (size - offset));
				if (num < 0)
					throw new IOException("end of stream");
				offset += num;
			}
		} catch (IOException ioex) {
			System.out.println(" IO exeception " + ioex.toString());
			System.out.println(" ------stack trace----- ");
			ioex.printStackTrace();
			System.out.println(" ---------------------- ");
			freeResource();
			return 1;
		}
		return 0;
	}
}
