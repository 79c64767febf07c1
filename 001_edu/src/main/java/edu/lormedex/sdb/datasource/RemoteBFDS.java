package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.rmi.Naming;
import java.rmi.RemoteException;

/**
 * A binary file data source read from another JVM. The file is opened there
 * by a DataSourceServer, found through the RMI registry at fileServerURL
 * (e.g. //localhost/SAMPLE-SERVER) and used through the Server interface:
 * setDataSource opens the file and returns the port of a socket on which the
 * server writes the raw bytes of each subblock asked for with subblock(ISBounds).
 * The bytes are in point order, big-endian.
 */
public class RemoteBFDS extends PhysicalDataSource {

	private Server fileServer = null; // The JVM instance where the source data
										// is originated
	private String fileServerURL = null; // The URL at which it accepts requests

	// The descriptor (or data file) that the server opens, and the name it gives the source
	private String remoteXmlFile;
	private String remoteSourceName;

	private Socket dataSocket = null;
	private DataInputStream input = null;

	private ISBounds currentSubBounds = null;

	private long time = 0;

	/**
	 * The server is asked to open URL, the data file name given by the
	 * descriptor; it finds the descriptor beside it (URL.xfdl), unless
	 * setRemoteDataSource names another one.
	 */
	public RemoteBFDS(String name, RecordDescriptor recordDesc, ISBounds theBounds, AxisOrdering ordering,
			String URL, String serverURL) {
		super(name, recordDesc, theBounds, ordering, URL);
		fileServerURL = serverURL;
		remoteXmlFile = URL;
		remoteSourceName = name;
	}

	public void setRemoteDataSource(String xmlFile, String dsName) {
		remoteXmlFile = xmlFile;
		remoteSourceName = dsName;
	}

	/**
	 * Looks the server up, has it open the source and connects to its data socket.
	 */
	public void activate() {
		if (!isActivated) {
			super.activate();
			try {
				fileServer = (Server) Naming.lookup(fileServerURL);
				int port = fileServer.setDataSource(remoteXmlFile, remoteSourceName);

				String host = new URI(fileServerURL).getHost();
				dataSocket = new Socket(host == null ? "localhost" : host, port);
				input = new DataInputStream(new BufferedInputStream(dataSocket.getInputStream()));
			} catch (Exception exc) {
				new SDBError(0, "RemoteBFDS.activate(): could not reach " + fileServerURL + ": " + exc);
			}
		}
	}

	public void deactivate() {
		try {
			if (dataSocket != null)
				dataSocket.close();
		} catch (IOException exc) {
			new SDBError(2, exc.toString());
		}
		dataSocket = null;
		input = null;
		super.deactivate();
	}

	public void datum(Datum datum, IndexSpaceID did, FieldIDMapper mp) {
		new SDBError(1, "RemoteBFDS.datum::  Unimplemented method!");
	}

	void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec) {
		psubblock(dstBlock, dstBounds, srcBounds);
	}

	void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		psubblock(dstBlock, dstBounds, srcBounds);
	}

	void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {
		psubblock(dstBlock, dstBounds, srcBounds);
	}

	void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {
		new SDBError(1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

	void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec) {
		new SDBError(1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

	void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		new SDBError(1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

	/**
	 * Has the server write the records of srcBounds on the data socket, while
	 * reading them here, and copies them into dstBlock.
	 */
	protected void psubblock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {
		checkActivated();
		int numBytes = srcBounds.volume() * recordDesc.byteSize();
		byte[] bytes = new byte[numBytes];
		currentSubBounds = srcBounds;

		long t1 = System.currentTimeMillis();
		ServerSubblock request = new ServerSubblock();
		request.start();
		try {
			input.readFully(bytes);
			request.join();
		} catch (IOException | InterruptedException e) {
			new SDBError(1, "RemoteBFDS.psubblock: " + e);
			return;
		}
		time = System.currentTimeMillis() - t1;

		switch (dstBlock.getStorageType()) {
		case 2:
			byte[] dstBytes = dstBlock.getBytes();
			System.arraycopy(bytes, 0, dstBytes, 0, Math.min(numBytes, dstBytes.length));
			break;
		case 5:
			short[] dstShorts = dstBlock.getShorts();
			ByteBuffer.wrap(bytes).asShortBuffer().get(dstShorts, 0, Math.min(numBytes / 2, dstShorts.length));
			break;
		case 8:
			bytesToFloats(dstBlock.getFloats(), 0, bytes, numBytes);
			break;
		default:
			new InternalFaultError(0, "Unimplemented storage type in RemoteBFDS.psubblock()");
		}
	}

	public long transmitTime() {
		return time;
	}

	/**
	 * Converts big-endian bytes into floats stored from floatDst[offset] on.
	 * numBytes is the number of bytes that can be transformed into floats.
	 */
	static void bytesToFloats(float[] floatDst, int offset, byte[] bytes, int numBytes) {
		GraniteRemoteClient.bytesToFloatsOldVersion(floatDst, offset, bytes, numBytes);
	}

	// Asks the server for the current subblock; the server writes it on the data socket.
	private class ServerSubblock extends Thread {

		public void run() {
			try {
				fileServer.subblock(currentSubBounds);
			} catch (RemoteException e) {
				System.out.println(" In client thread, can't find remote object " + e.toString());
				// No bytes will come; closing the socket ends the blocked read.
				Socket s = dataSocket;
				try {
					if (s != null)
						s.close();
				} catch (IOException exc) {
					new SDBError(2, exc.toString());
				}
			}
		}
	}
}
