/*
 * Runs loopback tests of remote data sources, mostly by comparing what a remote DataSource fetches
 * with the same volume read from its local raw description under remote/. Each client test starts
 * the in-JVM DataServer through withDataServer and opens a remote description whose scheme picks
 * the transport. The RMI test instead launches DataSourceServer in a child JVM and waits for its
 * ready line, and the main-program test runs GraniteRemoteClient as a child process built by
 * javaCommand. The UDP test drives a UDPSender subclass and a UDPReceiver directly over the fixed
 * control ports from Globals, with a socket that drops and reorders packets. The class timeout
 * runs each test on a separate thread, so a hung socket fails that test after 60 seconds instead
 * of blocking the run.
 */
package edu.lormedex.sdb.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.SDBException;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DSBlockStencil;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;
import edu.lormedex.sdb.datasource.RegularISPartitioning;
import edu.lormedex.sdb.stubs.DataServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Remote data over loopback: GraniteRemoteClient (tcp, udp, udt) and RemoteUDPClient (sudp)
 * against the data-server stand-in, RemoteBFDS against DataSourceServer, and the UDP
 * sequencing and retransmission of UDPSender/UDPReceiver. Runs in examples/.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RemoteTest {

	/**
	 * The first corner array (2,3,4) lies away from the origin, so a client that ignored the
	 * request offset would return the wrong records and fail the comparisons.
	 */
	private static final ISBounds BOX = new ISBounds(new int[] { 2, 3, 4 }, new int[] { 6, 5, 8 });

	// ---- clients against the servers ----------------------------------------------------------

	@Test
	void graniteClientOverTcp() throws Exception {
		fetchBox("tcp");
	}

	@Test
	void graniteClientOverUdp() throws Exception {
		fetchBox("udp");
	}

	@Test
	void graniteClientOverUdt() throws Exception {
		try {
			// Opening and closing one UDT socket forces the native library and its logging
			// dependency to load; any Throwable, linkage errors included, turns the test into a
			// skipped assumption rather than a failure.
			new com.barchart.udt.net.NetSocketUDT().close();
		} catch (Throwable t) {
			Assumptions.assumeTrue(false, "UDT (barchart bundle: its native library or slf4j-api) not usable here: " + t);
		}
		fetchBox("udt", "udp"); // udp while the server's UDT socket holds the data port
	}

	/**
	 * A non-origin box of floats, decoded big-endian, equals the file's records; two sessions in a
	 * row per scheme, all on one server.
	 */
	private void fetchBox(String... schemes) throws Exception {
		withDataServer(() -> {
			// The reference values are read once from the local raw description, outside the loop,
			// so every scheme and session is checked against the same array.
			float[] want = local("vol9f").subblock(BOX).getValues().getFloats();
			for (String scheme : schemes) {
				DataSource remote = DataSource.create("v", "remote/vol9f-" + scheme + ".xfdl");
				// Two activate/deactivate rounds on one DataSource show that a session can be
				// reopened after deactivation while the same server keeps running.
				for (int session = 0; session < 2; session++) {
					remote.activate();
					DataBlock got = remote.subblock(BOX);
					remote.deactivate();
					// The block is compared only after deactivate, so its values must not depend
					// on the session still being open.
					assertArrayEquals(want, got.getValues().getFloats());
				}
			}
		});
	}

	/** datum, a block stencil with scattered partitions, and clearCache and deactivate answered, over tcp. */
	@Test
	void graniteDatumStencilAndCache() throws Exception {
		withDataServer(() -> {
			DataSource remote = DataSource.create("b", "remote/vol9b-tcp.xfdl");
			DataSource local = local("vol9b");
			remote.activate();
			// A single interior point; only the first byte of each datum is compared, since the
			// volume has byte records.
			IntegerIndexSpaceID p = new IntegerIndexSpaceID(7, 1, 5);
			assertEquals(local.datum(p).getByte(0), remote.datum(p).getByte(0));

			// The remote bounds are cut into a 3x3x3 grid of partitions, and only the partitions
			// given a block below are filled by the fetch.
			DSBlockStencil stencil = new DSBlockStencil(new RegularISPartitioning(new IntegerIndexSpaceID(3, 3, 3),
					remote.copyBounds()), remote.getRecordDescriptor());
			// Three partition indices at different corners and edges of the grid, so one stencil
			// request covers scattered parts of the volume.
			int[][] at = { { 8, 0, 1 }, { 0, 4, 2 }, { 5, 8, 8 } };
			for (int[] a : at)
				stencil.set(new IntegerIndexSpaceID(a), new BasicBlock(new ISBounds(new int[] { 3, 3, 3 }),
						remote.getRecordDescriptor()));
			// One subblock call fills every partition set in the stencil; the loop then checks
			// each indexed block against a local read of the bounds that getIndexedBounds reports
			// for it.
			remote.subblock(stencil);
			for (int i = 0; i < at.length; i++) {
				ISBounds b = stencil.getIndexedBounds(new ISBounds(new int[] { 2, 2, 2 }), i);
				assertArrayEquals(local.subblock(b).getValues().getBytes(),
						stencil.getIndexedBlock(i).getValues().getBytes(), "partition " + b);
			}
			// Output printed during clearCache and deactivate is captured because failures there
			// are printed rather than thrown.
			String said = stdout(() -> {
				remote.clearCache();
				remote.deactivate();
			});
			// The assertion holds only if neither message appears; the captured text serves as the
			// failure message.
			assertTrue(!said.toLowerCase().contains("server cache") && !said.contains("Could not deactivate"), said);
		});
	}

	/** The main fetches a box (exit 0); with no server it gives its own message and exit 1. */
	@Test
	void graniteMainAndNoServer() throws Exception {
		// The child's arguments are the main class, the description name without its .xfdl suffix,
		// the host, then six integers that the main reads as the box to fetch.
		String[] args = { "edu.lormedex.sdb.datasource.GraniteRemoteClient", "remote/vol9f-tcp", "//localhost", "0",
				"0", "0", "8", "8", "8" };
		withDataServer(() -> assertEquals(0, java(args).exitValue()));
		// This run starts after withDataServer has closed the server, so nothing is listening.
		// Because java() has already waited for the exit, readAllBytes gets the whole merged
		// output.
		Process p = java(args);
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.exitValue());
		assertTrue(out.contains("Could not activate the server thread") && out.contains("Communication problem!"), out);
	}

	@Test
	void sudpClientReadsRecords() throws Exception {
		withDataServer(() -> {
			DataSource remote = DataSource.create("v", "remote/vol9f-sudp.xfdl");
			remote.activate();
			DataBlock got = remote.subblock(BOX);
			remote.deactivate();
			assertArrayEquals(local("vol9f").subblock(BOX).getValues().getFloats(), got.getValues().getFloats());
			// a datum of the byte volume is fetched as a one-point box
			File fdl = File.createTempFile("vol9b-sudp", ".xfdl");
			fdl.deleteOnExit();
			java.nio.file.Files.writeString(fdl.toPath(), java.nio.file.Files.readString(new File("remote/vol9b-tcp.xfdl")
					.toPath()).replace("tcp://", "sudp://"));
			DataSource bytes = DataSource.create("b", fdl.getPath());
			bytes.activate();
			IntegerIndexSpaceID p = new IntegerIndexSpaceID(7, 1, 5);
			assertEquals(local("vol9b").datum(p).getByte(0), bytes.datum(p).getByte(0));
			bytes.deactivate();
		});
	}

	@Test
	void remoteBFDSReadsFromDataSourceServer() throws Exception {
		// The hostname property makes the child's RMI stubs point at the loopback address the test
		// connects to.
		Process server = new ProcessBuilder(javaCommand("-Djava.rmi.server.hostname=127.0.0.1",
				"edu.lormedex.sdb.datasource.DataSourceServer")).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// The child's merged output is read until the ready line appears.
			while ((line = out.readLine()) != null && !line.contains("Server waiting"))
				;
			// A null line means the child closed its output, or exited, before printing that line.
			assertTrue(line != null, "DataSourceServer did not start");
			// The third argument names the RMI server that the data source binds to.
			DataSource remote = DataSource.create("v", "remote/vol9f.raw.xfdl", "//localhost/SAMPLE-SERVER");
			remote.activate();
			assertArrayEquals(local("vol9f").subblock(BOX).getValues().getFloats(),
					remote.subblock(BOX).getValues().getFloats());
			// A second fetch of the full bounds checks the whole volume, not just the offset box.
			ISBounds all = remote.copyBounds();
			assertArrayEquals(local("vol9f").subblock(all).getValues().getFloats(),
					remote.subblock(all).getValues().getFloats());
			remote.deactivate();
			DataSource again = DataSource.create("w", "remote/vol9f.raw.xfdl", "//localhost/SAMPLE-SERVER");
			again.activate(); // a second setDataSource on the same server
			assertArrayEquals(local("vol9f").subblock(BOX).getValues().getFloats(),
					again.subblock(BOX).getValues().getFloats());
			again.deactivate();
		} finally {
			// The child is destroyed in finally, so a failed assertion cannot leave it running;
			// the wait is bounded.
			server.destroy();
			server.waitFor(10, TimeUnit.SECONDS);
		}
	}

	// ---- UDP sequencing and retransmission ----------------------------------------------------

	/**
	 * Packets 1 and 4 are lost and packet 2 arrives after packet 3: the receiver asks for
	 * exactly 1 and 4, gets them and returns the first size bytes of the sender's array.
	 */
	@Test
	void udpReordersAndRetransmitsLostPackets() throws Exception {
		// The payload is 637 bytes; with a buffer size of 100 that is seven packets, numbered 0 to
		// 6: six full packets and one of 37 bytes.
		byte[] data = new byte[6 * 100 + 37 + 150]; // 150 bytes past size: one packet more if size were ignored
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31 + 7);
		int size = data.length - 150;
		RemoteMessenger rm = new RemoteMessenger();
		// Both control ports are bound with address reuse, so a run that closely follows another
		// is less likely to fail on a port still in TIME_WAIT.
		try (ServerSocket serverCtrl = bind(Globals.serverControlPort);
				ServerSocket clientCtrl = bind(Globals.clientControlPort)) {
			LossySender sender = new LossySender();
			sender.setRemoteMessenger(rm);
			sender.setServerCtrlSocket(serverCtrl);
			sender.setClientIP("127.0.0.1");
			sender.setBufSize(100);
			sender.setServerDataPort(0); // not the data port, which an earlier test's UDT socket may hold
			UDPReceiver receiver = new UDPReceiver();
			receiver.setRemoteMessenger(rm);
			receiver.setClientCtrlSocket(clientCtrl);
			receiver.setServerIP("127.0.0.1");
			receiver.setBufSize(100);
			// The sender runs on its own thread because ReceiveData blocks the test thread until
			// every packet has arrived.
			Thread send = new Thread(() -> sender.SendData(data, size));
			send.start();
			byte[] got = new byte[size];
			assertEquals(0, receiver.ReceiveData(got, size));
			// The join is bounded, so a sender stuck waiting on the control socket cannot outlast
			// the test.
			send.join(10000);
			receiver.freeResource();
			sender.freeResource();
			// Everything sent after the first pass is recorded, so [1, 4] means exactly the two
			// dropped packets were re-sent and the late packet 2 was accepted without a request.
			assertEquals("[1, 4]", sender.retransmitted.toString());
			assertArrayEquals(java.util.Arrays.copyOf(data, size), got);
		}
		// a data port that is taken is reported, not left as a null socket
		try (DatagramSocket taken = new DatagramSocket(0)) {
			assertThrows(SDBException.class, () -> new UDPSender().setServerDataPort(taken.getLocalPort()));
		}
	}

	/** Of 7 packets, drops the first sending of packets 1 and 4 and sends packet 2 after packet 3. */
	static class LossySender extends UDPSender {
		/**
		 * The list is filled by the socket's send on the sender thread and is read only after that
		 * thread has been joined.
		 */
		final List<Integer> retransmitted = new ArrayList<Integer>();

		/**
		 * This override replaces how the socket is created, so the inherited field ds holds the
		 * lossy socket; port 0 lets the system pick a free port.
		 */
		public void setServerDataPort(int port) {
			serverDataPort = port;
			try {
				ds = new DatagramSocket(port) {
					boolean first = true;
					DatagramPacket held;

					public void send(DatagramPacket p) throws IOException {
						byte[] b = p.getData();
						// Each datagram carries buffer_size bytes of payload followed by a 4-byte
						// sequence number, which is decoded with the receiver's own decoder.
						int seq = UDPReceiver.Seqnum_Decoder(java.util.Arrays.copyOfRange(b, buffer_size, buffer_size + 4));
						// Once the first pass is over, every send is a retransmission, and it is
						// recorded and passed through unchanged.
						if (!first) {
							retransmitted.add(seq);
						} else if (seq == 1 || seq == 4) {
							return;
						} else if (seq == 2) {
							// The held packet gets its own copy of the bytes and length, so it
							// cannot change if the sender reuses its buffer for packet 3.
							held = new DatagramPacket(b.clone(), p.getLength(), p.getSocketAddress());
							return;
						}
						super.send(p);
						// First-pass order on the wire: 0, 3, 2, 5, 6, with 1 and 4 never sent.
						if (seq == 3 && held != null)
							super.send(held);
						// Packet 6 is the last of the seven, so the first pass ends here.
						if (seq == 6)
							first = false;
					}
				};
			} catch (IOException e) {
				// The exception is wrapped because this override of setServerDataPort declares no
				// checked exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	// ---- helpers ------------------------------------------------------------------------------

	interface Job {
		/**
		 * Unlike Runnable, this interface lets lambdas throw checked exceptions, which the socket
		 * and file calls need.
		 */
		void run() throws Exception;
	}

	/** Runs job with the data-server stand-in running in this JVM. */
	private static void withDataServer(Job job) throws Exception {
		// The server is given the working directory, so it resolves the same relative files the
		// local descriptions use.
		DataServer server = new DataServer(new File("."));
		Thread t = new Thread(server, "data-server");
		t.start();
		try {
			job.run();
		} finally {
			// close stops the server loop; the bounded join keeps a stuck server thread from
			// hanging the test.
			server.close();
			t.join(10000);
		}
	}

	/** What job prints on System.out. */
	private static String stdout(Job job) throws Exception {
		// System.out is swapped for a buffer and restored in finally, so output goes back to the
		// console even when the job throws.
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	private static DataSource local(String name) {
		// The local reference uses the raw description of the same volume and is activated before
		// it is returned, so callers can read it at once.
		DataSource ds = DataSource.create(name, "remote/" + name + ".raw.xfdl");
		ds.activate();
		return ds;
	}

	private static ServerSocket bind(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		// Address reuse has to be set before bind to have any effect.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(port));
		return s;
	}

	private static List<String> javaCommand(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		// The child's classpath is java.class.path, plus the URLs of a URLClassLoader when the
		// test class was loaded by one, so the child can see the same classes.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (RemoteTest.class.getClassLoader() instanceof java.net.URLClassLoader) // a launcher's own loader
			for (java.net.URL u : ((java.net.URLClassLoader) RemoteTest.class.getClassLoader()).getURLs())
				cp.append(File.pathSeparator).append(u.getPath());
		cmd.add(cp.toString());
		cmd.addAll(java.util.Arrays.asList(args));
		return cmd;
	}

	private static Process java(String... args) throws Exception {
		Process p = new ProcessBuilder(javaCommand(args)).redirectErrorStream(true).start();
		// The child must exit within 60 seconds, so callers can then call exitValue and read its
		// output without blocking.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "child did not end");
		return p;
	}
}
