package edu.lormedex.sdb.remote;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Carries the one-line control messages between a data client and a data server.
 * Each message uses its own TCP connection: the side that sends a line listens and
 * accepts one connection (passive), the side that receives it connects and reads
 * the line (active).
 */
public class RemoteMessenger {
	// How often, and how far apart in ms, a refused connection is tried again
	private int connectTries = 50;
	private int connectDelay = 100;

	public RemoteMessenger() {
	}

	/**
	 * Accepts one connection on the listening socket and writes msg and a newline to it.
	 * @return 0 when the line was written, 1 otherwise
	 */
	public int PassivelySendControlInfo(ServerSocket welcomeSocket, String msg, String peerIP) {
		Socket connectionSocket = null;
		try {
			connectionSocket = welcomeSocket.accept();
			DataOutputStream out = new DataOutputStream(connectionSocket.getOutputStream());
			out.writeBytes(msg + "\n");
			out.flush();
		} catch (SocketTimeoutException e) {
			System.out.println("Timed out waiting for " + peerIP + " to read: " + msg);
			return 1;
		} catch (IOException e) {
			System.out.println("Could not send control info '" + msg + "' to " + peerIP + ": " + e);
			return 1;
		} finally {
			try {
				if (connectionSocket != null)
					connectionSocket.close();
			} catch (IOException e) {
				System.out.println("Exception while closing control socket");
			}
		}
		return 0;
	}

	/**
	 * Connects to the peer's control port and reads one line; a refused connection
	 * is tried again for a while.
	 * @return the line ("" for an empty line), or null when nothing could be read
	 */
	public String ActivelyReceiveControlInfo(String peerIP, int port) {
		for (int i = 0; i < connectTries; i++) {
			try (Socket clientSocket = new Socket(peerIP, port)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				return in.readLine();
			} catch (ConnectException e) {
				try {
					Thread.sleep(connectDelay);
				} catch (InterruptedException ie) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}
		}
		System.out.println("Could not connect to " + peerIP + " at control port " + port);
		return null;
	}
}
