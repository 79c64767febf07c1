/*
 * Fetches array data from a remote server over three channels. Text control messages go through a
 * RemoteMessenger with a listening socket on the client control port. Single-byte alarm codes go
 * over a fresh socket to the server's alarm port. Bulk payloads arrive through a UDP, TCP or UDT
 * DataReceiver chosen by the URL scheme. activate must run first: it parses the URL, opens the
 * listening socket, asks the server for a worker with code 0x41 and sends the remote path;
 * deactivate sends 0x44 and closes the socket. Each read encodes the requested bounds as text,
 * sends them, and then ReceiveData handshakes the payload size and fills a shared byte array that
 * the caller converts. The socket, server address and request string are static fields, so every
 * instance shares them.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.remote.DataReceiver;
import edu.lormedex.sdb.remote.RemoteMessenger;
import edu.lormedex.sdb.remote.TCPReceiver;
import edu.lormedex.sdb.remote.UDPReceiver;
import edu.lormedex.sdb.remote.UDTReceiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * This class is a network client for the GraniteServer.
 */
public class GraniteRemoteClient extends PhysicalDataSource {
	/**
	 * Bulk-data receiver picked in initNetwork from the URL scheme; it gets the server address and
	 * data port there and is freed in deactivate.
	 */
	private DataReceiver receiver = null;
	private boolean useUDT = true;
	/**
	 * Carries the text control messages; it is created only in initNetwork, so every Send and Get
	 * method needs the network initialized first.
	 */
	private RemoteMessenger rm = null;
	/**
	 * Guards initNetwork so a second call only prints a notice; deactivate clears it so a later
	 * activate builds a new listening socket.
	 */
	private boolean networkInitialized = false;

	private Server fileServer = null; // The JVM instance where the source data
										// is originated
	private String fileServerURL = null; // The URL at which it accepts requests

	// The name of the xfdl file in the remote source
	private String remoteXmlFile;
	/**
	 * URL whose scheme picks the transport, whose host gives the server address and whose path is
	 * sent to the server as the file name; set by the constructor or setRemoteDataSource and
	 * parsed only in initNetwork.
	 */
	private String remoteSourceName;

	// The full name for the connection is
	// network_protocol://hostname/path
	// The network_protocol is either scheme when using udt, udp or tcp to transmit bulk data
	private String scheme;
	/**
	 * Starts as UDT and changes only for a udp or tcp scheme; activate asks the server for a
	 * buffer size only when this is UDP.
	 */
	private int dataChannelProtocol = Globals.UDT;
	// The remotePath is the full path on the remote server
	private String remotePath;
	// The host name or IP number
	private String hostname;
	private DataInputStream input;

	private ISBounds currentSubBounds = null;
	/**
	 * Partition-list bytes of the last block stencil, handed back to getPartitionListBytes so the
	 * array can be reused between calls.
	 */
	private byte[] store = null; // USED FOR General Stencils

	private long t1 = 0, t2 = 0, time = 0;

	public static int buffer_size = 0;

	/**
	 * Listening socket on the client control port with a 600000 ms accept timeout; every outgoing
	 * control string and the stencil partition list go through it.
	 */
	public static ServerSocket welcomeSocket;
	public static Socket connectionSocket;
	public static Socket clientAlarmSocket;

	public static InetAddress ip;
	public static String ipStr;

	/**
	 * Last control message received, kept so activate can put it in the error for an invalid
	 * buffer size.
	 */
	public String ctrlMsg = null;
	public static String fileName;
	public static int fileSize; // for DATA part
	public static int globalVal;

	public static long start, end;
	public static int statusFlag = 0;

	/**
	 * Payload of the latest ReceiveData, newly allocated for each transfer; callers must copy or
	 * convert it before the next transfer replaces it.
	 */
	public static byte[] dstByteArray;

	public static int[] lower;
	public static int[] upper;
	public static int[] lowerSpaceArray;
	public static int[] upperSpaceArray;
	public static int[] lowerPartitioningArray;
	public static int[] upperPartitioningArray;
	/**
	 * Request string last built by buildBounds (prefix '#') or buildStencilConstructorInfo (prefix
	 * '$'); senders read it, so the build has to come right before the send.
	 */
	public static String bounds;
	/**
	 * With value 1 each alarm loop makes at most two attempts: the first call plus one retry.
	 */
	private int allowedRetryTimes = 1;

	/**
	 * Cleared in activate and set by shouldSendStencilConstructorInfo, so stencil geometry is sent
	 * once per activation.
	 */
	private boolean sentStencilConstructorInfo = false;


	public GraniteRemoteClient(String name, RecordDescriptor recordDesc, ISBounds theBounds, AxisOrdering ordering,
			String URL, String serverURL) {
		super(name, recordDesc, theBounds, ordering, URL);

		// Keep a copy of the URL
		fileServerURL = serverURL;
		// The URL is only stored here; nothing is parsed or opened until activate calls
		// initNetwork.
		remoteSourceName = URL;

	}

	public static void setFileName(String s) {
		fileName = s;
	}

	public void SendFileName(String FileInfo) {
		// This and the next three senders differ only in the string: each hands it to the
		// messenger with welcomeSocket and the server address.
		rm.PassivelySendControlInfo(welcomeSocket, FileInfo, ipStr);
	}

	public void SendStencilInfo(String stencilInfo) {
		rm.PassivelySendControlInfo(welcomeSocket, stencilInfo, ipStr);
	}

	public void SendPartitionListLengthInfo(String partitionListLengthString) {
		rm.PassivelySendControlInfo(welcomeSocket, partitionListLengthString, ipStr);
	}

	public void SendBounds(String bounds) {
		rm.PassivelySendControlInfo(welcomeSocket, bounds, ipStr);
	}

	public int GetBufferSize() {
		int bufSize = 0;
		ctrlMsg = rm.ActivelyReceiveControlInfo(ipStr, Globals.serverControlPort);
		try {
			// Skips the first 13 characters of the reply and parses the rest as an int; a null,
			// short or non-numeric reply prints a trace and yields 0, which activate rejects.
			bufSize = Integer.parseInt(ctrlMsg.substring(13, ctrlMsg.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bufSize;
	}

	public int GetDataSize() {
		int datasize = 0;
		ctrlMsg = rm.ActivelyReceiveControlInfo(ipStr, Globals.serverControlPort);
		try {
			// Skips the first 6 characters and parses the rest; any failure yields 0, which
			// ReceiveData treats as a fatal size.
			datasize = Integer.parseInt(ctrlMsg.substring(6, ctrlMsg.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return datasize;
	}

	// This must be called after the remoteSourceName is set. It will set some
	// sockets needed for communication
	// with the server.
	private void initNetwork() {
		if (!networkInitialized) {

			// Extract the hostname and path and other params from URI
			try {
				// A missing scheme or host makes a later call throw, which the catch turns into an
				// error and process exit.
				URI remoteSourceURI = new URI(remoteSourceName);

				// Keep the hostname for later refernece
				hostname = remoteSourceURI.getHost();
				remotePath = remoteSourceURI.getPath();
				// The network protocol used to transmit bulk data
				scheme = remoteSourceURI.getScheme();

				// Only udp and tcp are matched, case-insensitively; any other scheme falls through
				// to UDT.
				if (scheme.equalsIgnoreCase("udp")) {
					receiver = new UDPReceiver();
					this.dataChannelProtocol = Globals.UDP;
					this.useUDT = false;
				} else if (scheme.equalsIgnoreCase("tcp")) {
					receiver = new TCPReceiver();
					this.dataChannelProtocol = Globals.TCP;
					this.useUDT = false;
				} else {
					receiver = new UDTReceiver();
				}

				ip = InetAddress.getByName(hostname);
				ipStr = ip.getHostAddress();

				receiver.setServerIP(ipStr);
				receiver.setServerDataPort(Globals.serverDataPort); // the data transfer port

				rm = new RemoteMessenger();
				// The timeout is set before binding and applies to every later accept, so a server
				// that never connects back stalls a call for up to ten minutes.
				welcomeSocket = new ServerSocket();
				welcomeSocket.setSoTimeout(600000);
				welcomeSocket.bind(new InetSocketAddress(Globals.clientControlPort));

				// Only the UDP receiver is given the messenger and control socket.
				if (scheme.equalsIgnoreCase("udp")) {
					((UDPReceiver) receiver).setRemoteMessenger(rm);
					((UDPReceiver) receiver).setClientCtrlSocket(welcomeSocket);
				}

				networkInitialized = true;

			} catch (Exception exc) {
				// Any failure here ends the process, so callers never see a half-initialized
				// client.
				new SDBError(0, "Exception in initNetwork():" + exc.toString());
				System.exit(1);
			}
		} else {
			System.out.println("GraniteRemoteClient.initNetwork(): already initialized.");
		}

	}

	public void activate() {
		if (!isActivated) {
			// Make sure the attributes in the parent class are consistent
			super.activate();
			initNetwork();

			try {
				Thread.sleep(1000);

				// Ask the server to build a new file server thread
				// by sending the one-byte alarm code 'A'
				int ack = 1;
				int retrys = 0;
				// Sends alarm code 0x41 and retries while the reply is not 0; with one allowed
				// retry a persistent failure makes two calls before the loop ends.
				while (((ack = SendControlCode((byte) 0x41)) != 0) && retrys < this.allowedRetryTimes) {
					retrys++;
					System.out.println("Server thread activation was not successful, requesting new server thread again!");
				}

				if (ack != 0) {
					System.out.println("Could not activate the server thread after " + this.allowedRetryTimes
							+ " trials, exit now!!!");
					System.out.println("Reason:");
					// -1 (I/O error or closed stream) and 1 (server refusal) exit the process; any
					// other non-zero reply falls to default and activation carries on.
					switch (ack) {
					case -1:
						System.out.println("Communication problem!");
						System.exit(1);
						break;
					case 1:
						System.out.println("Server side activation failed!");
						System.exit(1);
						break;
					default:
						break;

					}
				}

				// Reset so the next block stencil sends its geometry again to the newly created
				// server thread.
				sentStencilConstructorInfo = false;

				// The message is the scheme in braces, the fixed text "File Name: ", then the URL
				// path.
				SendFileName("{" + scheme + "}File Name: " + remotePath);

				// For UDP the server replies with a buffer size, which must be positive before the
				// receiver is configured; otherwise the IOException is caught and the process
				// exits.
				if (this.dataChannelProtocol == Globals.UDP) {
					buffer_size = GetBufferSize();
					if (buffer_size <= 0) {
						throw new IOException("Invalid buffer size received from server: " + ctrlMsg);
					}
					((UDPReceiver) receiver).setBufSize(buffer_size);
				}
			} catch (Exception exc) {
				new SDBError(0, "Exception in activate():" + exc.toString());
				System.exit(1);
			}

		}
	}

	public void deactivate() {
		super.deactivate();
		// Receiver resources are freed before the server is told to stop, and unlike activate a
		// failed reply is only reported.
		receiver.freeResource();
		int ack = 0;
		try {
			// Send alarm to Server to have the file server thread down
			int retrys = 0;
			while (((ack = SendControlCode((byte) 0x44)) != 0) && retrys < this.allowedRetryTimes) {
				retrys++;
				System.out.println("The deactivate request was not successfully " + "served, " + "sending the request again!");
			}
			// Closed whatever the reply, so a later activate can bind the control port again.
			welcomeSocket.close();

			if (ack != 0) {
				System.out.println("Could not deactivate the server thread after " + this.allowedRetryTimes
						+ " trials, exit now!!!");
				System.out.println("Reason:");
				switch (ack) {
				case -1:
					System.out.println("Communication problem!");
					break;
				case 1:
					System.out.println("Server side deactivation failed!");
					break;
				default:
					break;

				}
			}
			// Reached even when the server did not acknowledge, so the client always counts as
			// uninitialized afterwards.
			networkInitialized = false;
		} catch (IOException exc) {
			new SDBError(2, exc.toString());
		}
	}

	public void setBasicBlockBounds(String s) throws IOException {
		rm.PassivelySendControlInfo(welcomeSocket, s, ipStr);
	}

	public void setRemoteDataSource(String xmlFile, String dsName) {
		remoteXmlFile = xmlFile;
		remoteSourceName = dsName;
	}

	public Datum datum(IndexSpaceID did) {
		Datum returnVal = getRecordDescriptor().createDatum();
		datum(returnVal, did);
		return returnVal;
    }

	void pdatum(Datum datum, IndexSpaceID did) {
		// A single point is requested as bounds whose lower and upper corners are both did.
		buildBounds(new ISBounds(did, did));
		pdatumUDP(datum, did);
	}

	public void datum(Datum datum, IndexSpaceID did, RecordSpec spec) {
		// Not implemented
	}

	public void datum(Datum datum, IndexSpaceID did, FieldIDMapper mp) {
		// Not implemented
	}

	public Datum datum(IndexSpaceID did, RecordSpec spec) {
		Datum returnVal = null;

		return returnVal;
	}

	/**
	 * This pdatum is for UDP version only.
	 */
	protected void pdatumUDP(Datum datum, IndexSpaceID did) {

		int dataType = datum.getStorageType();

		// Only storage type 2 sends the bounds and reads a reply; for the others no request is
		// sent at all.
		switch (dataType) {
		case 2:
			SendBounds(bounds);
			ReceiveData();
			datum.setBytes(dstByteArray);

			break;

		case 5:
			System.out.println("Short not implemented");
			break;

		case 7:
			System.out.println("Int not implemented");
			break;

		case 8:
			System.out.println("Float not implemented");
			break;

		case 9:
			System.out.println("Double not implemented");
			break;

		default:
			new InternalFaultError(0,
					"Unimplemented storage type in RemoteBFDS.pssublockUDP()");
		} // switch
	}

	public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		if (dstBlock instanceof BasicBlock) {
			subBasicBlock((BasicBlock) dstBlock, dstBounds, srcBounds, mp);
		} else if (dstBlock instanceof CompositeBlock) {
			subCompositeBlock((CompositeBlock) dstBlock, dstBounds, srcBounds, mp);
		} else {
			new SDBError(1, "RemoteBFDS.subbblock::  Unimplemented method. Unknown DataBlock type");
		}

	}

	void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		new SDBError(1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");

	}

	void subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds) {
		new SDBError(1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");

	}


	void subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, RecordSpec recSpec) {
		new SDBError(1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");

	}

	public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec) {

		// Dispatch on the DataBlock type
		if (dstBlock instanceof BasicBlock) {
			this.subBasicBlock((BasicBlock) dstBlock, dstBounds, srcBounds, recSpec);

		} else {
			this.subCompositeblock((CompositeBlock) dstBlock, dstBounds, srcBounds, recSpec);
		}
	}

	void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec) {
		new SDBError(1, "GraniteRemoteClient.subBasicBlock::  Unimplemented method!");
    }


	void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		// The mapper is not passed on; the three-argument subblock handles the request.
		this.subblock(dstBlock, dstBounds, srcBounds);
    }


	/**
	 * The ObjectStencil's geometry only needs to be communicated once at creation of the stencil, not for everytime a
	 * partition list needs to be sent. So we use this simple heuristic to only allow object stencil geometry to be
	 * transfered only once.
	 * @return True if the object stencil's geometry information has not been sent since the construction of this object
	 * and false otherwise.
	 */
	private boolean shouldSendStencilConstructorInfo(DSStencil stencil) {
		// The stencil argument is not consulted, so after one send any stencil is skipped until
		// activate clears the flag.
		if (this.sentStencilConstructorInfo) {
			return false;
		} else {
			this.sentStencilConstructorInfo = true;
		}

		return true;
	}

	private void sendStencilConstructorInfo(DSStencil stencil) {
		String stencilInfo = buildStencilConstructorInfo(stencil);
		SendStencilInfo(stencilInfo); // the "$" at the begining denotes for the server that this is Stencil info
		// $,dim,lowerBounds,upperBounds,partitioningElementDims
	}

	public void subblock(DSBlockStencil stencil) {
		DSBlockStencil pStencil = (DSBlockStencil) stencil;
		// Order matters: geometry (once), then the "@,<length>" message, then the raw list bytes
		// over an accepted connection, then the data reply.
		store = pStencil.getPartitionListBytes(store); // read into bytearray store, and create new bytearray on the fly if needed

		int partitionListLength = pStencil.getPartitionListBytesLength();
		// For a list of 128 bytes the message is "@,128".
		String partitionListLengthString = "@," + partitionListLength;

		if (shouldSendStencilConstructorInfo(stencil)) {
			sendStencilConstructorInfo(stencil);
		}
		SendPartitionListLengthInfo(partitionListLengthString);

		// Only the first partitionListLength bytes of store are written, since the array may be
		// larger than the current list.
		ClientToServerStencilPartitionList(store, partitionListLength); //Send to  files server


		getStencilBlocks(pStencil);
	}

	private void subCompositeblock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec) {
		new SDBError(1, "RemoteBFDS.subCompositeblock::  Unimplemented method!");
	}

	public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {
		// Store the spec of the subblock in this instance
		buildBounds(srcBounds);
		if (dstBlock instanceof BasicBlock) {
			psubblockUDP((BasicBlock) dstBlock, dstBounds, srcBounds);
		} else if (dstBlock instanceof CompositeBlock) {
			new SDBError(0, "RemoteBFDS.subblock::  Unimplemented method!");
		}
	}

	void subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds) {
		this.psubblockUDP(dstBlk, dstBnds, srcBnds);
	}

    /**
     * In this method, the requested subblock is retrieved from the server using
     * the TCP control connection and the configured data transfer connection.
     */
    protected void psubblockUDP(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {

        int dataType = dstBlock.getStorageType();
        currentSubBounds = srcBounds;
        // Send the order again because the object could be reused
        buildBounds(srcBounds);

        // Bounds go out for every storage type, but only types 2, 5 and 8 read the reply below.
        SendBounds(GraniteRemoteClient.bounds);

        switch (dataType) {
        case 2:
            ReceiveData();
            byte[] dstBytes = dstBlock.getBytes();
            // Copies only the overlap, so a shorter payload leaves the tail of the block untouched
            // and a longer one is truncated.
            System.arraycopy(dstByteArray, 0, dstBytes, 0, Math.min(dstByteArray.length, dstBytes.length));
            break;

        case 5:
            ReceiveData();
            // Bytes are read as big-endian shorts into the block's short array.
            bytesToShorts(dstBlock.getShorts(), dstByteArray, dstByteArray.length);
            break;

        case 7:
            System.out.println("Int not implemented");
            break;

        case 8:
            ReceiveData();
            // Bytes are read as big-endian floats, four per value.
            bytesToFloats(dstBlock.getFloats(), dstByteArray, dstByteArray.length);
            break;

        case 9:
            System.out.println("Double not implemented");
            break;

        default:
            new InternalFaultError(0,
                    "Unimplemented storage type in RemoteBFDS.pssublockUDP()");
        } // switch
    }
	
	protected void getStencilBlocks(DSBlockStencil stencil) {

		int dataType = stencil.getStorageType();
		stencil.size();

		switch (dataType) {
			case 2: {
				ReceiveData();
				// The stencil takes the raw bytes for type 2 and, below, the same raw bytes for
				// type 5 through setShortData.
				stencil.setData(dstByteArray);
				break;
			}

			case 5: {
				ReceiveData();
				stencil.setShortData(dstByteArray);
				break;
			}

			case 7: {
				System.out.println("Int not implemented");
				break;
			}

			case 8:
				System.out.println("Float not implemented");
				break;
			case 9:
				System.out.println("Double not implemented");
				break;
			default:
				new InternalFaultError(0,
						"Unimplemented storage type in RemoteBFDS.pssublockUDP()");
		} // switch
	}

	// Receives one transfer per block of the collection and copies it into that block.
	protected void getStencilBlocks(DataBlockCollection dstBlock) {

		int dataType = dstBlock.getStorageType();

		switch (dataType) {
			case 2: {
				// Each block has the size of the dstByteArray received for it
				int offset = 0;
				// One full ReceiveData handshake per block, in collection order, so the server
				// must send exactly size() payloads.
				for (int i = 0; i < dstBlock.size(); i++) {
					ReceiveData();
					int blockLength = dstByteArray.length;
					byte[] blockBytes = dstBlock.get(i).getBytes();
					System.arraycopy(dstByteArray, 0, blockBytes, 0, Math.min(blockLength, blockBytes.length));
				}
				break;
			}

			case 5: {
				System.out.println("Short not implemented");
				break;
			}

			case 7: {
				System.out.println("Int not implemented");
				break;
			}

			case 8:
				System.out.println("Float not implemented");
				break;
			case 9:
				System.out.println("Double not implemented");
				break;
			default:
				new InternalFaultError(0,
						"Unimplemented storage type in RemoteBFDS.pssublockUDP()");
		} // switch
	}

	public void buildBounds(ISBounds srcBounds) {
		// Also stores the corner arrays in the static lower and upper fields.
		lower = srcBounds.getLowerArray();
		upper = srcBounds.getUpperArray();
		// k counts all coordinates; lower (0,0,0) and upper (9,9,4) give "#,6,0,0,0,9,9,4" with no
		// trailing comma. An empty upper array throws at the last element.
		int k = lower.length + upper.length;
		this.bounds = "#," + k + ",";
		for (int i = 0; i < lower.length; i++) {
			bounds += lower[i] + ",";
		}
		for (int i = 0; i < (upper.length - 1); i++) {
			this.bounds += upper[i] + ",";
		}
		bounds += upper[upper.length - 1];
	}

	private static String buildStencilConstructorInfo(DSStencil stencil) {
		// get the geometry arrays from stencil
		DSPartitionedStencil pStencil = (DSPartitionedStencil) stencil;
		int[] partitioningElementDimensions = pStencil.getPartitionDimensions().getCoords();
		ISBounds spaceBounds = pStencil.getSpaceBounds();

		lowerSpaceArray = spaceBounds.getLowerArray();
		upperSpaceArray = spaceBounds.getUpperArray();

		int dim = lowerSpaceArray.length;

		// Also overwrites the shared bounds field; a 2-D space (0,0)-(99,49) with partition dims
		// (10,10) gives "$,2,0,0,99,49,10,10," with a trailing comma.
		bounds = "$,"+dim+",";
		for (int i = 0; i < dim; i++)
			bounds += lowerSpaceArray[i] + ",";

		for (int i = 0; i < dim; i++)
			bounds += upperSpaceArray[i] + ",";

		for (int i = 0; i < dim; i++)
			bounds += partitioningElementDimensions[i] + ",";

		return bounds;
	}

	public long transmitTime() {
		return time;
	}

	public static void bytesToFloats(float[] flt, byte[] b, int length) {

		int j = 0;
		int i = 0;
		int n = Math.min(length, b.length);
		// Stops at whichever comes first, the end of the input or a full output array; leftover
		// bytes short of four are ignored. Bytes 3F 80 00 00 give bits 0x3F800000, which is 1.0f.
		while (i + 3 < n && j < flt.length) {
			// big-endian: most significant byte first
			int bits = (b[i++] & 0xff) << 24;
			bits |= (b[i++] & 0xff) << 16;
			bits |= (b[i++] & 0xff) << 8;
			bits |= b[i++] & 0xff;
			flt[j] = Float.intBitsToFloat(bits);
			j++;
		}
	}

	public static void bytesToShorts(short[] shortArray, byte[] b, int length) {
		ByteBuffer bb = ByteBuffer.wrap(b);
		ShortBuffer sBuffer = bb.asShortBuffer();
		// A wrapped ByteBuffer is big-endian by default; with length 7 and a 7-byte array, count
		// is 3 and the odd byte is dropped.
		int count = Math.min(Math.min(length / 2, sBuffer.remaining()), shortArray.length);
		sBuffer.get(shortArray, 0, count);
	}

	static void bytesToFloatsOldVersion(float[] flt, int starti, byte[] b, int length) {

		int j = starti;
		int i = 0;
		int n = Math.min(length, b.length);
		// Output starts at index starti; a negative starti writes nothing.
		while (i + 3 < n && j >= 0 && j < flt.length) {
			// big-endian: most significant byte first
			int bits = (b[i++] & 0xff) << 24;
			bits |= (b[i++] & 0xff) << 16;
			bits |= (b[i++] & 0xff) << 8;
			bits |= b[i++] & 0xff;
			flt[j] = Float.intBitsToFloat(bits);
			j++;
		}

	}

    public DataBlock subblock(ISBounds db) {
        BasicBlock basicBlock = new BasicBlock(db, this.recordDesc);
        // Resolves to the three-argument subBasicBlock, which goes to psubblockUDP; that method
        // builds the bounds string itself.
        this.subBasicBlock(basicBlock, basicBlock.getBounds(), db);
        return basicBlock;
    }

	private String toBinaryString(int value, int fieldWidth) {
		// mask is the largest unsigned value that can be represented in fieldWidth digits
		int mask = (int) (Math.pow(2, fieldWidth) - 1);

		// extract value from least significant bits of value
		value = value & mask;

		// convert to a binary string
		String binaryString = Integer.toBinaryString(value);

		// If the requested field width is greater than the length of the binary representation, "pad" the string
		// with extra 0 on the left.
		int numPadChars = fieldWidth - binaryString.length();
		// For value 5 and width 6 the mask is 63, the binary string is "101", and three zeros are
		// added: "000101".
		for (int i = 0; i < numPadChars; i++) {
			binaryString = "0" + binaryString;
		}

		return binaryString;
	}

	public void ReceiveData() {
		int recvTryTimes = 2;
		int status = -1;
		// Handshake: read the size, reply "OK" (or "FAIL" and exit on a non-positive size),
		// receive, then reply "OK" on success. A first status of 1 sends "FAIL" and loops for a
		// second size; on that second pass the elapsed time since the first attempt is printed.
		// Any other status, or 1 on the second try, ends the process.
		while (true) {
			fileSize = GetDataSize();
			if (fileSize <= 0) {
				rm.PassivelySendControlInfo(welcomeSocket, "FAIL", ipStr);
				System.exit(1);
			}
			int ackStatus = rm.PassivelySendControlInfo(welcomeSocket, "OK", ipStr);
			if (ackStatus == 1) {
				System.exit(1);
			}
			dstByteArray = new byte[fileSize];
			if (recvTryTimes == 1) {
				end = System.currentTimeMillis();
				System.out.println("Waste_Time " + (end - start));
			}
			start = System.currentTimeMillis();
			status = receiver.ReceiveData(dstByteArray, fileSize);
			recvTryTimes--;
			if (status == 1 && recvTryTimes != 0) {
				System.out.println("Receive failed");
				rm.PassivelySendControlInfo(welcomeSocket, "FAIL", ipStr);
				System.out.println("FAIL sent to server");

			}

			else if (status == 0) {
				end = System.currentTimeMillis();
				rm.PassivelySendControlInfo(welcomeSocket, "OK", ipStr);
				break;
			} else {
				System.out.println("Client opting out due to the receiveData error and two tries!!!");
				System.exit(1);
				break;
			}

		}
    }

    public static void ClientToServerStencilPartitionList(byte[] b, int length) {

        try {
            // Waits up to the socket's accept timeout for the server to connect, then writes the
            // list and closes that one connection.
            connectionSocket = welcomeSocket.accept();
        } catch (SocketTimeoutException e) {
            new SDBError(0, "WelcomeSocket Timed Out");
        } catch (IOException e) {
            new SDBError(0, e.toString());
        }

        try {
            OutputStream outToServer = connectionSocket.getOutputStream();
            outToServer.write(b, 0, length);
            outToServer.flush();
        } catch (IOException ioe) {
            new SDBError(0, ioe.toString());
        }

        try {
            connectionSocket.close();
        } catch (IOException ioe) {
            new SDBError(1, ioe.toString());
        }

    }

    public static int SendControlCode(byte b) {
        // sending the control signal to the server's alarm port
        int ack = 0;
        try {
            // A new connection per code; the server's one-byte reply is the result, and callers
            // treat 0 as success.
            clientAlarmSocket = new Socket(ip, Globals.serverAlarmPort);
            OutputStream os = clientAlarmSocket.getOutputStream();
            os.write(b);
            os.flush();
        } catch (IOException ioe) {
            System.out.println("Error while sending control code:" + ioe.toString());
            if (clientAlarmSocket != null) {
                try {
                    clientAlarmSocket.close();
                } catch (IOException e) {
                    new SDBError(0, "clientAlarmSocket close exception");
                }
            }
            ack = -1;
            return ack;
        }

        try {
            clientAlarmSocket.setSoTimeout(600000);
            InputStream is = clientAlarmSocket.getInputStream();
            // read gives 0 to 255, or -1 at end of stream, so a server that closes without
            // replying looks the same as an I/O error.
            ack = is.read(); // this blocks while waiting for the server to send an ack
        } catch (SocketException e) {
            new SDBError(0, "clientAlarmSocket SocketException");
            ack = -1;
        } catch (IOException e) {
            new SDBError(0, "clientAlarmSocket IOException");
            ack = -1;
        }

        try {
            clientAlarmSocket.close();
        } catch (IOException e) {
            new SDBError(0, "clientAlarmSocket close exception");
        }

        return ack;
    }

    @Override
    public void clearCache() {
        initNetwork();
        int ack = 0;
        int retrys = 0;

        // Sends alarm code 0x43 with the same retry rule as activate; failure is only reported and
        // the caller continues.
        while (((ack = SendControlCode((byte) 0x43)) != 0) && retrys < this.allowedRetryTimes) {
            retrys++;
            System.out.println("Last clear cache request was not successfully served, "
                    + "requesting again!");
        }

        switch (ack) {
        case -1:
            System.out.println("This test continued without knowing if server cache is cleared!");
            break;
        case 1:
            System.out.println("There is something wrong with the server clear cache script!");
            System.out.println("Server cache not cleared after " + this.allowedRetryTimes + " trials!");
            System.out.println("This test continued without server cache cleared!");
            break;

        }
    }

    public static void main(String[] args) {
        // Arguments: a source name (also used with ".xfdl" appended), a second string passed to
        // createRemoteClient, then three lower and three upper coordinates of a 3-D box.
        GraniteRemoteClient dsrc = (GraniteRemoteClient) DataSource.createRemoteClient(args[0], args[0] + ".xfdl",
                args[1]);

        lower = new int[] { Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]) };
        upper = new int[] { Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]) };
        dsrc.activate();
        RecordDescriptor rec = dsrc.getRecordDescriptor();
        int k = lower.length + upper.length;
        // Builds the same string as buildBounds would; psubblockUDP rebuilds it from tbounds
        // before sending.
        bounds = "#," + k + ",";
        for (int i = 0; i < lower.length; i++) {
            bounds += lower[i] + ",";
        }
        for (int i = 0; i < (upper.length - 1); i++) {
            bounds += upper[i] + ",";
        }
        bounds += upper[upper.length - 1];

        ISBounds tbounds = new ISBounds(lower, upper);
        BasicBlock theBlock = new BasicBlock(tbounds, rec);

        try {
            // Requests the whole box into one block, then deactivate releases the server thread
            // and the control port.
            dsrc.psubblockUDP(theBlock, tbounds, tbounds);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        dsrc.deactivate();
    }


} // end of class
