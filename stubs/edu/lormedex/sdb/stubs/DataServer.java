/*
 * Stand-in for the remote data server, which is not part of the project: it serves the records of
 * data files on this machine to the library's remote clients, as described below.
 */
package edu.lormedex.sdb.stubs;

import com.barchart.udt.net.NetServerSocketUDT;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.Values;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DSBlockStencil;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;
import edu.lormedex.sdb.datasource.RegularISPartitioning;
import edu.lormedex.sdb.remote.RemoteMessenger;
import edu.lormedex.sdb.remote.Sender;
import edu.lormedex.sdb.remote.UDPSender;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Answers the two clients of the library on this machine's fixed ports (Globals):
 * <ul>
 * <li>GraniteRemoteClient (data file URLs tcp://, udp://, udt://): an alarm byte on the alarm
 * port ('A' start a session, 'D' end it, 'C' clear caches, answered by one byte 0 = ok, 1 =
 * failure), then one-line control messages (the file line "{scheme}File Name: path",
 * "Buffer Size: n" for UDP, "#" bounds, "$" stencil geometry, "@,len" plus the partition list)
 * and for each request "Size: n", the client's OK/FAIL, the data on the channel of the scheme
 * (TCP or UDT stream on the server data port, or UDP datagrams from a free port through the
 * project's UDPSender with the retransmission the client asks for) and the client's final
 * OK/FAIL (FAIL resends).</li>
 * <li>RemoteUDPClient (data file URLs sudp://): a control connection from the client to the
 * server control port while no session runs; the server answers "Ready", then reads either the
 * file line "File Name: path" or a "#" bounds line followed by "Wait", and sends "Buffer Size",
 * "Size", the datagrams and a line before each missing-packet list.</li>
 * </ul>
 * The records are read with the project's DataSource classes: a requested path (the path of
 * the data file URL) is taken relative to the root directory given as first argument (default:
 * the working directory), and the data file's descriptor is the file beside it named
 * path + ".xfdl" (or ".fdl"), which DataSource.create finds. Records are sent big-endian, in the
 * order of the library's DataBlocks. One session runs at a time.
 * <p>
 * Settings (system properties): sdb.udpBufferSize (bytes per datagram, default 1024), and the
 * port settings of Globals.
 * <p>
 * Usage: java edu.lormedex.sdb.stubs.DataServer [rootDir]
 */
public class DataServer implements Runnable {

	// how long a control message waits for the client, in ms, within a session
	private static final int SESSION_TIMEOUT = 60000;

	private final File root;
	private final int bufferSize = Integer.getInteger("sdb.udpBufferSize", 1024);
	private final RemoteMessenger rm = new RemoteMessenger();
	private final ServerSocket ctrlSocket;
	private final ServerSocket alarmSocket;
	private final LinkedBlockingQueue<String> sessions = new LinkedBlockingQueue<String>();
	private volatile boolean closed = false;
	private volatile DataSource current = null;

	// the source opened by the last sudp file line
	private DataSource sudpSource = null;

	// one UDT listener for the server's life: a closed one keeps its UDP port for a while
	private ServerSocket udtListener = null;

	public DataServer(File root) throws IOException {
		this.root = root;
		ctrlSocket = listen(Globals.serverControlPort);
		alarmSocket = listen(Globals.serverAlarmPort);
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(port));
		return s;
	}

	public static void main(String[] args) throws IOException {
		DataServer server = new DataServer(new File(args.length > 0 ? args[0] : "."));
		System.out.println("Data server ready: alarm port " + Globals.serverAlarmPort + ", control port "
				+ Globals.serverControlPort + ", data port " + Globals.serverDataPort);
		server.run();
	}

	/** Starts the alarm listener and serves sessions until close() is called. */
	public void run() {
		Thread alarms = new Thread(this::listenAlarms, "alarms");
		alarms.setDaemon(true);
		alarms.start();
		while (!closed) {
			try {
				String client = sessions.poll();
				if (client != null) {
					graniteSession(client);
					continue;
				}
				ctrlSocket.setSoTimeout(200);
				Socket s;
				try {
					s = ctrlSocket.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				sudpStep(s);
			} catch (IOException e) {
				if (!closed)
					System.out.println("DataServer: " + e);
			}
		}
	}

	public void close() {
		closed = true;
		try {
			ctrlSocket.close();
			alarmSocket.close();
			if (udtListener != null)
				udtListener.close();
		} catch (IOException e) {
			System.out.println("DataServer: " + e);
		}
	}

	// ---- alarms ------------------------------------------------------------------------------

	private void listenAlarms() {
		while (!closed) {
			try (Socket a = alarmSocket.accept()) {
				int code = a.getInputStream().read();
				int ack;
				switch (code) {
				case 'A':
					sessions.add(a.getInetAddress().getHostAddress());
					ack = 0;
					break;
				case 'D':
					ack = 0;
					break;
				case 'C':
					ack = clearCache();
					break;
				default:
					ack = 1;
				}
				OutputStream out = a.getOutputStream();
				out.write(ack);
				out.flush();
			} catch (IOException e) {
				if (!closed)
					System.out.println("DataServer alarm: " + e);
			}
		}
	}

	private int clearCache() {
		try {
			DataSource ds = current;
			if (ds != null)
				ds.clearCache();
			return 0;
		} catch (RuntimeException e) {
			return 1;
		}
	}

	// ---- GraniteRemoteClient sessions ---------------------------------------------------------

	private void graniteSession(String clientIP) throws IOException {
		ctrlSocket.setSoTimeout(SESSION_TIMEOUT);
		Sender sender = null;
		DSBlockStencil stencil = null;
		try {
			while (true) {
				String req = rm.ActivelyReceiveControlInfo(clientIP, Globals.clientControlPort);
				if (req == null)
					break;
				if (req.startsWith("{")) {
					// "{scheme}File Name: path": (re)opens the source and the data channel
					sessions.remove(clientIP);
					if (sender != null)
						sender.freeResource();
					close(current);
					String scheme = req.substring(1, req.indexOf('}')).toLowerCase();
					current = open(req.substring(req.indexOf("File Name: ") + 11));
					sender = makeSender(scheme, clientIP);
					if (scheme.equals("udp"))
						rm.PassivelySendControlInfo(ctrlSocket, "Buffer Size: " + bufferSize, clientIP);
				} else if (req.startsWith("#")) {
					if (!reply(boxBytes(current, parseBounds(req)), sender, clientIP))
						break;
				} else if (req.startsWith("$")) {
					stencil = makeStencil(current, req);
				} else if (req.startsWith("@")) {
					int len = Integer.parseInt(req.substring(2).trim());
					byte[] list = readRaw(clientIP, len);
					byte[] data = new byte[0];
					if (stencil != null && current != null) {
						stencil.setPartitionListFromBytes(list);
						current.subblock(stencil);
						data = stencilBytes(stencil, current.getStorageType());
					}
					if (!reply(data, sender, clientIP))
						break;
				} else {
					System.out.println("DataServer: unknown request " + req);
				}
			}
		} finally {
			if (sender != null)
				sender.freeResource();
			close(current);
			current = null;
		}
	}

	private Sender makeSender(String scheme, String clientIP) throws IOException {
		if (scheme.equals("udp")) {
			return udpSender(new UDPSender(), clientIP);
		}
		if (scheme.equals("udt")) {
			if (udtListener == null) {
				udtListener = new NetServerSocketUDT();
				udtListener.bind(new InetSocketAddress(Globals.serverDataPort));
				udtListener.setSoTimeout(SESSION_TIMEOUT);
			}
			return new StreamSender(udtListener, false);
		}
		ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(Globals.serverDataPort));
		listener.setSoTimeout(SESSION_TIMEOUT);
		return new StreamSender(listener, true);
	}

	// Sets up u to send to clientIP from any free port: the UDT listener holds the data port.
	private <T extends UDPSender> T udpSender(T u, String clientIP) {
		u.setRemoteMessenger(rm);
		u.setServerCtrlSocket(ctrlSocket);
		u.setClientIP(clientIP);
		u.setBufSize(bufferSize);
		u.setServerDataPort(0);
		return u;
	}

	/**
	 * Sends one reply: "Size: n", the client's OK, the data, the client's OK; a FAIL after the
	 * data sends it once more.
	 * @return false when the session cannot go on
	 */
	private boolean reply(byte[] data, Sender sender, String clientIP) {
		for (int tries = 0; tries < 2; tries++) {
			if (rm.PassivelySendControlInfo(ctrlSocket, "Size: " + data.length, clientIP) != 0)
				return false;
			if (!"OK".equals(rm.ActivelyReceiveControlInfo(clientIP, Globals.clientControlPort)))
				return false;
			sender.SendData(data, data.length);
			String ack = rm.ActivelyReceiveControlInfo(clientIP, Globals.clientControlPort);
			if ("OK".equals(ack))
				return true;
			if (!"FAIL".equals(ack))
				return false;
			if (sender instanceof StreamSender)
				((StreamSender) sender).dropConnection();
		}
		return false;
	}

	// Reads the raw partition list that the client writes on its control port.
	private byte[] readRaw(String clientIP, int len) throws IOException {
		byte[] b = new byte[len];
		try (Socket s = new Socket(clientIP, Globals.clientControlPort)) {
			new DataInputStream(s.getInputStream()).readFully(b);
		}
		return b;
	}

	// ---- sudp (RemoteUDPClient) ---------------------------------------------------------------

	private void sudpStep(Socket first) throws IOException {
		String clientIP = first.getInetAddress().getHostAddress();
		ctrlSocket.setSoTimeout(SESSION_TIMEOUT);
		try {
			first.getOutputStream().write("Ready\n".getBytes("US-ASCII"));
		} finally {
			first.close();
		}
		String line = rm.ActivelyReceiveControlInfo(clientIP, Globals.clientControlPort);
		if (line == null)
			return;
		if (line.startsWith("File Name: ")) {
			close(sudpSource);
			sudpSource = open(line.substring(11));
		} else if (line.startsWith("#")) {
			ISBounds b = parseBounds(line);
			rm.ActivelyReceiveControlInfo(clientIP, Globals.clientControlPort); // "Wait"
			byte[] data = boxBytes(sudpSource, b);
			rm.PassivelySendControlInfo(ctrlSocket, "Buffer Size: " + bufferSize, clientIP);
			rm.PassivelySendControlInfo(ctrlSocket, "Size: " + data.length, clientIP);
			rm.PassivelySendControlInfo(ctrlSocket, "Go", clientIP);
			SudpSender s = udpSender(new SudpSender(), clientIP);
			try {
				s.SendData(data, data.length);
			} finally {
				s.freeResource();
			}
		} else {
			System.out.println("DataServer: unknown sudp request " + line);
		}
	}

	/**
	 * UDPSender for RemoteUDPClient, which reads a line from the server before each list of
	 * missing packets and before each retransmission.
	 */
	static class SudpSender extends UDPSender {
		public String GetMissingPackets() {
			rm.PassivelySendControlInfo(serverCtrlSocket, "End", clientIP);
			return super.GetMissingPackets();
		}

		protected void PacketRetransmission(byte[] bytes, String missedPacket) {
			rm.PassivelySendControlInfo(serverCtrlSocket, "Retransmit", clientIP);
			super.PacketRetransmission(bytes, missedPacket);
		}
	}

	// ---- data ---------------------------------------------------------------------------------

	// The source of a requested path: the path (relative to root) plus ".xfdl" or ".fdl".
	private DataSource open(String path) {
		File f = new File(root, path.startsWith("/") ? path.substring(1) : path);
		try {
			DataSource ds = DataSource.create(f.getName(), f.getPath());
			if (ds != null)
				ds.activate();
			else
				System.out.println("DataServer: no data source for " + path);
			return ds;
		} catch (RuntimeException e) {
			System.out.println("DataServer: cannot open " + path + ": " + e);
			return null;
		}
	}

	private static void close(DataSource ds) {
		if (ds != null)
			ds.deactivate();
	}

	// "#,k,l0,..,u0,.." as built by buildBounds
	static ISBounds parseBounds(String msg) {
		int[] v = ints(msg);
		int d = v[0] / 2;
		int[] lower = new int[d];
		int[] upper = new int[d];
		System.arraycopy(v, 1, lower, 0, d);
		System.arraycopy(v, 1 + d, upper, 0, d);
		return new ISBounds(lower, upper);
	}

	// "$,d,lo..,hi..,partitionDims..,"
	static DSBlockStencil makeStencil(DataSource ds, String msg) {
		int[] v = ints(msg);
		int d = v[0];
		int[] lo = new int[d], hi = new int[d], pd = new int[d];
		System.arraycopy(v, 1, lo, 0, d);
		System.arraycopy(v, 1 + d, hi, 0, d);
		System.arraycopy(v, 1 + 2 * d, pd, 0, d);
		RegularISPartitioning part = new RegularISPartitioning(new IntegerIndexSpaceID(pd), new ISBounds(lo, hi));
		return new ServerStencil(part, ds == null ? null : ds.getRecordDescriptor());
	}

	private static int[] ints(String msg) {
		StringTokenizer st = new StringTokenizer(msg.substring(1), ",");
		int[] v = new int[st.countTokens()];
		for (int i = 0; i < v.length; i++)
			v[i] = Integer.parseInt(st.nextToken().trim());
		return v;
	}

	static byte[] boxBytes(DataSource ds, ISBounds b) {
		if (ds == null || !ds.copyBounds().contains(b))
			return new byte[0];
		DataBlock block = ds.subblock(b);
		return valueBytes(block.getValues(), ds.getStorageType(), b.volume() * ds.getNumAttributes());
	}

	// The blocks of the active partitions, in offset order (the layout of DSBlockStencil.getData).
	static byte[] stencilBytes(DSBlockStencil stencil, int type) {
		byte[][] parts = new byte[stencil.size()][];
		int total = 0;
		for (int i = 0; i < parts.length; i++) {
			DataBlock block = stencil.getIndexedBlock(i);
			parts[i] = valueBytes(block.getValues(), type, (int) block.volume() * block.getNumAttributes());
			total += parts[i].length;
		}
		ByteBuffer all = ByteBuffer.allocate(total);
		for (byte[] p : parts)
			all.put(p);
		return all.array();
	}

	// Big-endian bytes of the first n values.
	static byte[] valueBytes(Values v, int type, int n) {
		ByteBuffer bb;
		switch (type) {
		case 2:
			bb = ByteBuffer.allocate(n);
			bb.put(v.getBytes(), 0, n);
			break;
		case 5:
			bb = ByteBuffer.allocate(2 * n);
			bb.asShortBuffer().put(v.getShorts(), 0, n);
			break;
		case 7:
			bb = ByteBuffer.allocate(4 * n);
			bb.asIntBuffer().put(v.getInts(), 0, n);
			break;
		case 8:
			bb = ByteBuffer.allocate(4 * n);
			bb.asFloatBuffer().put(v.getFloats(), 0, n);
			break;
		case 9:
			bb = ByteBuffer.allocate(8 * n);
			bb.asDoubleBuffer().put(v.getDoubles(), 0, n);
			break;
		default:
			System.out.println("DataServer: storage type " + type + " not served");
			return new byte[0];
		}
		return bb.array();
	}

	/**
	 * A DSBlockStencil whose partition list can be set from bytes: each offset gets a block
	 * of its partition's shape, to be filled by DataCollection.subblock(DSBlockStencil).
	 */
	static class ServerStencil extends DSBlockStencil {
		ServerStencil(RegularISPartitioning partitioning, edu.lormedex.sdb.common.RecordDescriptor rd) {
			super(partitioning, rd);
		}

		protected void setElementFromOffset(int offset) {
			if (inStencil[offset] == null) {
				ISBounds b = partitioning.getOffsetBounds(partitioning.getSpaceBounds().copy(), offset);
				inStencil[offset] = new BasicBlock(b.copyToOrigin(), recordDescriptor);
				++size;
			}
		}
	}

	/**
	 * Sends on one stream connection (TCP or UDT) accepted on the server data port, kept for
	 * the whole session.
	 */
	static class StreamSender extends Sender {
		private final ServerSocket listener;
		// whether freeResource closes the listener too
		private final boolean ownListener;
		private Socket conn = null;

		StreamSender(ServerSocket listener, boolean ownListener) {
			this.listener = listener;
			this.ownListener = ownListener;
			serverDataPort = listener.getLocalPort();
		}

		public int SendData(byte[] bytes, int size) {
			try {
				if (conn == null)
					conn = listener.accept();
				OutputStream out = conn.getOutputStream();
				out.write(bytes, 0, size);
				out.flush();
				return 0;
			} catch (IOException e) {
				System.out.println("DataServer: send failed: " + e);
				dropConnection();
				return 1;
			}
		}

		void dropConnection() {
			try {
				if (conn != null)
					conn.close();
			} catch (IOException e) {
				System.out.println("DataServer: " + e);
			}
			conn = null;
		}

		public void freeResource() {
			dropConnection();
			try {
				if (ownListener)
					listener.close();
			} catch (IOException e) {
				System.out.println("DataServer: " + e);
			}
		}
	}
}
