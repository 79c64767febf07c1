/*
 * Fetches blocks of a remote data source by pairing short TCP control exchanges with a native call
 * that pulls the bulk bytes from the server's data port. activate resolves the host from the
 * source URI, opens a listening control socket, sends an 'A' code over the alarm port and then
 * pushes the path. Each later request sends a text line through that listening socket, reads a
 * size line from the server's control port, and lets the native routine fill a shared static
 * buffer that callers copy into their blocks. Ports, sockets, host address, the last control
 * string and the receive buffer are static, so all instances share them, and activate must run
 * first because it sets ip, ipStr and welcomeSocket.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.rmi.RemoteException;

public class RemoteUDTClient extends PhysicalDataSource {

	private Server fileServer = null;
	private String fileServerURL = null;
	private String remoteXmlFile;
	private String remoteSourceName;
	/**
	 * Source bounds of the latest psubblockUDP call, read by the ServerSubblock thread.
	 */
	private ISBounds currentSubBounds = null;

	/**
	 * Buffer handed back into getPartitionListBytes on each stencil request, which returns the
	 * array that is then sent.
	 */
	private byte[] store = null;
	private long time = 0;

	// control server ports for UDT connections
	public static int serverDataPort;
	public static int serverControlPort;
	public static int serverAlarmPort;
	public static int clientDataPort;
	public static int clientControlPort;
	/**
	 * Listens on clientControlPort; the server must connect to it each time the client sends
	 * control text or a partition list.
	 */
	public static ServerSocket welcomeSocket;
	public static Socket connectionSocket;
	/**
	 * A fresh outbound connection to serverControlPort is opened for each size line read.
	 */
	public static Socket clientSocket;
	public static Socket clientAlarmSocket;
	public static InetAddress ip;
	public static String ipStr;
	public static String fileName;

	/**
	 * Size from the latest 'S' control line; an 'F' line leaves the previous value in place.
	 */
	public static int fileSize;
	public static int globalVal;

	public static long start, end;

	public static int statusFlag;


	// Function to load the jni library
	static {
		// Throws UnsatisfiedLinkError while the class loads if the native library cannot be found,
		// so no instance can exist without it.
		System.loadLibrary("RemoteUDTClient");
		System.out.println("RemoteUDTClient library loaded !!!!!!");	
		// Fixed port numbers; the server side has to use the same values.
		serverDataPort = 1111;
		serverControlPort = 2223;
		serverAlarmPort = 3333;
		clientDataPort = 5555;
		clientControlPort = 4445;
		statusFlag = 0;
	}


	// Java native function for receiving data file from remote server
	private static native int NativeReceiveData(byte[] dataBuffer,String dstServerAddress, int dstServerPort, int fileSize);

	/*
	 * Constructor - creates a new RemoteUDTClient object.
	 */

	public RemoteUDTClient( String nameVal, RecordDescriptor rsVal, ISBounds boundsVal, AxisOrdering axisVal,String URL, String serverURL ){
		// The URL goes both to the superclass and into remoteSourceName, which activate later
		// parses as a URI.
		super(nameVal, rsVal, boundsVal, axisVal, URL );
		fileServerURL = serverURL;
		remoteSourceName = URL;
		System.out.println("==== In RemoteUDTClient Constructor ====");
		System.out.println("remoteSourceName: "+remoteSourceName);
		System.out.println("serverURL: "+serverURL);
		System.out.println("========================================");
	}

	/*
	 * setFileName
	 */
	public static void setFileName(String fileNameValue){
		fileName = fileNameValue;
	}

	/**
	 * Guarded by isActivated, so calls made while already active do nothing.
	 */
	public void activate() {
		if (!isActivated) {
			super.activate();
			try {
				URI remoteSourceURI    = new URI( remoteSourceName );
				String hostname        = remoteSourceURI.getHost();
				String path            = remoteSourceURI.getPath();

				ip = InetAddress.getByName(hostname);
				// ipStr is the literal address passed to the native receive call.
				ipStr = ip.getHostAddress();

				welcomeSocket =  new ServerSocket();
				// The timeout is set before bind, so every accept waits at most 600000 ms (ten
				// minutes).
				welcomeSocket.setSoTimeout(600000);
				welcomeSocket.bind(new InetSocketAddress(clientControlPort));
				
				Thread.sleep(1000);
				System.out.println("Requesting Server Thread");
				// The 'A' code has to reach the server before the path is sent, since the path is
				// only delivered once the server connects back to welcomeSocket.
				SendControlCode((byte)'A');
				// Clearing the flag makes the next stencil request send its constructor info again
				// for this activation.
				sentStencilConstructorInfo = false;
				System.out.println("path=" + path);
				ClientToServerControlInfo(path);
			}// try
			catch (Exception exc) {
				// A bad URI, unknown host or busy port is handed to SDBError, and activate returns
				// without rethrowing.
				new SDBError( 0, "Exception in activate():" + exc.toString());
			}
		}// if
	}// activate()

	public void deactivate(){
		super.deactivate();
		try{
			// The inner finally closes welcomeSocket even when sending 'D' fails; an IOException
			// from either step goes to SDBError with code 2.
			try{
				SendControlCode((byte)'D');
				System.out.println("Deactivating server");
			} finally {
				welcomeSocket.close();
			}
		}
		catch ( java.io.IOException exc) {
			new SDBError( 2, exc.toString());
		}	}

	public static void setBasicBlockBounds(String boundsInfo) throws IOException { // set server side basic block bounds info using TCP	
		ClientToServerControlInfo(boundsInfo);
	}


	/**
	 * Called before activate, this replaces the constructor URL as the source that activate
	 * parses.
	 */
	public void setRemoteDataSource(String xmlFile, String dsName){
		remoteXmlFile = xmlFile;
		remoteSourceName = dsName;
	}


	public Datum datum( IndexSpaceID did ){
		// A fresh Datum is built from the record descriptor and filled by the two-argument datum
		// overload.
		Datum returnVal = getRecordDescriptor().createDatum();
		datum( returnVal, did );
		return returnVal;
	}


	/*
	 * pdatum - Parmeterized version which takes as a parameter a undetermined Datum object and
	 *  faithfully updates its information to reflect the argument Id.
	 */
	void pdatum ( Datum datum, IndexSpaceID did ){
		// Only overwrites the shared bounds string with "@,3,0,0,0"; pdatumUDP sends nothing and
		// just waits for the server's size line and data.
		bounds = "@,"+3+","+0+","+0+","+0;
		pdatumUDP(datum, did);
	}

	/*
	 * Dummy Methods -  Override the E2E methods as we don't do anything for Client side transmission
	 */
	public void datum(Datum dummy1, IndexSpaceID dummy2, RecordSpec  dummy3){
	}

	public void datum(Datum dummy0, IndexSpaceID dummy1, FieldIDMapper dummy2){
	}

	public Datum datum( IndexSpaceID dummy0, RecordSpec  dummy1 ){
		Datum returnVal = null;
		return returnVal;
	}

	/**
	 * Storage type 2 is the only case that reads: ReceiveData applies no size cap, and the whole
	 * shared buffer is handed to setBytes.
	 */
	protected void  pdatumUDP ( Datum datum, IndexSpaceID did ){
		int dataType = datum.getStorageType();

		switch (dataType) {
		case 2 : // byte
			ReceiveData();
			datum.setBytes(dstByteArray);
			break;
		case 5: // short
			System.out.println("Short not implemented");
			break;
		case 7: // int
			System.out.println("Int not implemented");
			break;
		case 8: // float
			System.out.println("Float not implemented");
			break;
		case 9: // double
			System.out.println("Double not implemented");
			break;
		default:
			new InternalFaultError( 0, "Unimplemented storage type in RemoteBFDS.pssublockUDP()" );
		}
	}

	/*
	 * subblock - Public accessor to build a sub-block that returns a basicblock, checks if Datablock
	 * is a BasicBlock and subsequently use didspacetype to call the proper sub-block builder.
	 * probably not efficient, does casting each time, but we don't call substantially.
	 */
	public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp ){
		if( dstBlock instanceof BasicBlock ) {
			subBasicBlock(  (BasicBlock)dstBlock, dstBounds, srcBounds, mp);
		} else if(dstBlock instanceof CompositeBlock)  {
			subCompositeBlock( (CompositeBlock)dstBlock, dstBounds, srcBounds, mp);
		} else {
			new SDBError(1,"RemoteBFDS.subbblock::  Unimplemented method. Unknown DataBlock type" );
		}
	}

	void subCompositeBlock( CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp ){
		new SDBError( 1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

	void subCompositeBlock( CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds ){
		new SDBError( 1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

	void subCompositeBlock( CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, RecordSpec recSpec ){
		new SDBError( 1, "RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

	public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec ){
		if( dstBlock instanceof BasicBlock ) {
			subBasicBlock((BasicBlock)dstBlock, dstBounds, srcBounds, recSpec);
		}
		else{
			// Any block that is not a BasicBlock is cast to CompositeBlock, so other DataBlock
			// types raise ClassCastException here.
			subCompositeblock((CompositeBlock)dstBlock, dstBounds, srcBounds, recSpec);
		}
	}

	void subBasicBlock( BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec ){
		new SDBError(1,"RemoteBFDS.subBasicBlock::  Unimplemented method!" );
	}

	void subBasicBlock( BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp ){
		new SDBError( 1, "RemoteBFDS.subBasicBlock::  Unimplemented method!");
	}

	/**
	 * Test-and-set: returns true once after each activate, then false until the next activate; the
	 * stencil argument is not consulted.
	 */
	private boolean shouldSendStencilConstructorInfo(DSStencil stencil) {
		if (sentStencilConstructorInfo) {
			return false;
		}
		else {
			sentStencilConstructorInfo = true;
		}
		return true;
	}

	private void sendStencilConstructorInfo(DSStencil stencil) {
		String stencilInfo = null;
		try {
			// Needs a DSPartitionedStencil, because buildStencilConstructorInfo casts to it.
			stencilInfo = buildStencilConstructorInfo((DSStencil)stencil);
			ClientToServerControlInfo(stencilInfo);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			new SDBError(2, e.toString());
		}
	}

	@Override
	public void subblock(DSBlockStencil stencil){
		// The order matters: constructor info (once), then "@,<length>", then the raw partition
		// list, then one payload per block, each waiting for a server connection. A 24-byte list,
		// for example, is announced as "@,24".
		DSBlockStencil pStencil = stencil;
		store = pStencil.getPartitionListBytes(store);
		int partitionListLength = pStencil.getPartitionListBytesLength();
		String partitionListLengthString = "@," + partitionListLength;
		// the stencil constructor info is sent to the server only once per activation
		if (shouldSendStencilConstructorInfo(stencil)) {
			sendStencilConstructorInfo(stencil);
		}
		try {
			ClientToServerControlInfo(partitionListLengthString);
			ClientToServerStencilPartitionList(store, partitionListLength);
			getStencilBlocks(pStencil);
		} catch (java.io.IOException exception) {
			// An IOException is only printed, and getStencilBlocks is skipped for that request.
			exception.printStackTrace();
		}
	}

	private void subCompositeblock( CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec ){
		new SDBError(1,"RemoteBFDS.subCompositeblock::  Unimplemented method!" );
	}

	/* subblock method - builds subblocks in a normal way. Unimplemented for CompositeBlock subblocks.
	 * ======================================================================================================================================
	 */
	public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds ){
		// The bounds string is built here and again in psubblockUDP from the same srcBounds, so
		// both give the same text.
		buildBounds(srcBounds);
		if( dstBlock instanceof BasicBlock ) {
			psubblockUDP( (BasicBlock)dstBlock, dstBounds, srcBounds);
		} else if (dstBlock instanceof CompositeBlock) {
			new SDBError(0,"RemoteBFDS.subblock::  Unimplemented method!" );
		}
	}

	/*
	 * subBasicBlock just calls the UDP based version psubblockUDP.
	 */
	protected void subBasicBlock( BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds ){
		psubblockUDP( dstBlock, dstBounds, srcBounds);
	}

	protected void  psubblockUDP ( BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds ){
		int dataType = dstBlock.getStorageType();
		// Records the request bounds for the ServerSubblock thread and builds the "#" line that
		// goes to the server.
		currentSubBounds = srcBounds;
		buildBounds(srcBounds);
		System.out.println("==========================================");
		System.out.println(bounds);
		System.out.println("==========================================");
		try{
			System.out.println("Sending bounds to server ... " );
			ClientToServerControlInfo(bounds);

		}catch( IOException exc ) {
			exc.printStackTrace();					
		}

		switch (dataType) {
		case 2 : // byte
			System.out.println("About to receive data ... " );
			byte[] dstBytes = dstBlock.getBytes();
			// The block length caps the announced size; if the server announces more, receiveData
			// leaves an empty buffer and nothing is copied. A 100-byte block with 80 bytes
			// announced gets 80 bytes copied and its last 20 left unchanged.
			receiveData(dstBytes.length);
			System.out.println("Data received ...Done ");
			System.arraycopy(dstByteArray, 0, dstBytes, 0, Math.min(dstByteArray.length, dstBytes.length));
			break;
		case 5: // short
			System.out.println("Short not implemented");
			break;
		case 7: // int
			System.out.println("Int not implemented");
			break;
		case 8: // float
			float[] dstFloats = dstBlock.getFloats();
			// Four bytes per float, computed in long and clamped to Integer.MAX_VALUE so arrays
			// over 536870911 floats do not overflow; 10 floats give a cap of 40.
			int floatCapacity = (int) Math.min((long) dstFloats.length * 4, Integer.MAX_VALUE);
			receiveData(floatCapacity);
			// Rounding down to a multiple of 4 keeps bytesToFloats from reading a partial float:
			// 38 received bytes become 36, filling 9 floats and leaving the rest unchanged.
			int floatBytes = Math.min(dstByteArray.length, floatCapacity) & ~3;
			bytesToFloats(dstFloats, dstByteArray, floatBytes);
			break;
		case 9: // double
			System.out.println("Double not implemented");
			break;
		default:
			new InternalFaultError( 0,"Unimplemented storage type in RemoteBFDS.pssublockUDP()" );
		}
	}

	/**
	 * One size line and payload per block, in index order; each payload is cut to its block's
	 * length, and a shorter payload leaves the block's tail untouched.
	 */
	protected void  getStencilBlocks ( DSBlockStencil stencil ){
		int dataType = stencil.getStorageType();
		int size = stencil.size();
		switch (dataType) {
		case 2 : // byte
			int offset = 0;
			for(int i = 0; i < size; i++){
				ReceiveData();
				int blockLength = dstByteArray.length;
				byte[] blockBytes = stencil.getIndexedBlock(i).getBytes();
				System.arraycopy(dstByteArray, 0, blockBytes, 0, Math.min(blockLength, blockBytes.length));
			}
			break;
		case 5: // short
			System.out.println("Short not implemented");
			break;
		case 7: // int
			System.out.println("Int not implemented");
			break;
		case 8: // float
			System.out.println("Float not implemented");
			break;
		case 9: // double
			System.out.println("Double not implemented");
			break;
		default:
			new InternalFaultError( 0,"Unimplemented storage type in RemoteBFDS.pssublockUDP()" );
		}
	}

	/**
	 * Same per-block protocol as the stencil version, walking the collection by index.
	 */
	protected void  getStencilBlocks ( DataBlockCollection dstBlock){
		int dataType = dstBlock.getStorageType();
		switch (dataType) {
		case 2 : // byte
			int offset = 0;
			for(int i = 0; i < dstBlock.size(); i++){
				ReceiveData();
				int blockLength = dstByteArray.length;
				byte[] blockBytes = dstBlock.get(i).getBytes();
				System.arraycopy(dstByteArray, 0, blockBytes, 0, Math.min(blockLength, blockBytes.length));
			}
			break;
		case 5: // short
			System.out.println("Short not implemented");
			break;
		case 7: // int
			System.out.println("Int not implemented");
			break;
		case 8: // float
			System.out.println("Float not implemented");
			break;
		case 9: // double
			System.out.println("Double not implemented");
			break;
		default:
			new InternalFaultError( 0,"Unimplemented storage type in RemoteBFDS.pssublockUDP()" );
		}
	}

	/*
	 *    Method to build bounds from the given bound object just like we deal with OpenDAP objects.
	 */ 
	public void buildBounds(ISBounds srcBounds) {
		lower = srcBounds.getLowerArray();
		upper = srcBounds.getUpperArray();

		int k = lower.length + upper.length;

		bounds = "#" + "," + k + ",";
		for(int i = 0; i < lower.length; i++) {
			bounds = bounds + lower[i] + ",";
		}

		for(int i = 0; i < (upper.length - 1); i++) {
			bounds = bounds + upper[i] + ",";
		}

		bounds = bounds + upper[upper.length - 1];
	}


	public static int[] lower,  upper;
	public static byte[] dstByteArray;
	/**
	 * Holds whichever control string was built last by buildBounds, buildStencilConstructorInfo or
	 * pdatum.
	 */
	public static String bounds;
	/**
	 * Per instance, unlike the static connection state, so each instance tracks its own stencil
	 * handshake.
	 */
	private boolean sentStencilConstructorInfo = false;
	public static int[] lowerSpaceArray,  upperSpaceArray;
	public static int[] lowerPartitioningArray, upperPartitioningArray;

	/**
	 * Produces "$,dim,lower...,upper...,partitionDims...," with a trailing comma, unlike the "#"
	 * line. Dim 2 with space {0,0}-{99,99} and partitions {10,10} gives "$,2,0,0,99,99,10,10,";
	 * the static bounds field is overwritten too.
	 */
	private static String buildStencilConstructorInfo(DSStencil stencil) {
		DSPartitionedStencil pStencil = (DSPartitionedStencil) stencil;
		int[] partitioningElementDimensions = pStencil.getPartitionDimensions().getCoords();
		ISBounds spaceBounds = pStencil.getSpaceBounds();
		lowerSpaceArray = spaceBounds.getLowerArray();
		upperSpaceArray = spaceBounds.getUpperArray();
		int dim = lowerSpaceArray.length;
		bounds = "$"+ "," + dim + ",";
		for(int i = 0; i < dim; i++) {
			bounds = bounds + lowerSpaceArray[i] + ",";
		}
		for(int i = 0; i < dim; i++) {
			bounds = bounds + upperSpaceArray[i] + ",";
		}
		for(int i = 0; i < dim; i++) {
			bounds = bounds + partitioningElementDimensions[i] + ",";
		}
		return bounds;
	}

	/**
	 * Calls the native receive directly with the caller's length, without first reading a size
	 * line from the control port.
	 */
	private void readBytes( byte[] data, int length ){
		NativeReceiveData(data, ipStr, serverDataPort, length);
	}

	private void readFloats( float[] dstArray ) {
		// 4 bytes in a float
		int byteSize = dstArray.length * 4;
		byte[] tmpBuffer = new byte[byteSize];

		// read bytes and convert
		readBytes( tmpBuffer, byteSize );
		RemoteBFDS.bytesToFloats( dstArray, 0, tmpBuffer, byteSize);
	}

	public long transmitTime() {
		return time;
	}

	/* *
	 * bytesToFloats 
	 *  Method converts bytes from byte array into floats in the given float destination array 
	 */
	static void bytesToFloats( float[] floatDst, byte[] bytes, int numBytes){
		// Decodes big-endian 4-byte groups into floats from index 0; numBytes must be a multiple
		// of 4, at most bytes.length, and numBytes/4 at most floatDst.length. The bytes 3F 80 00
		// 00 give bits 0x3F800000, which is 1.0f.
		int j = 0;
		for ( int i = 0; i < numBytes; ){
			int bits = ( (bytes[i++] & 0xFF) << 24 ) |
			( (bytes[i++] & 0xFF) << 16 ) |
			( (bytes[i++] & 0xFF) <<  8 ) |
			( (bytes[i++] & 0xFF) <<  0 );

			floatDst[j] = Float.intBitsToFloat(bits); 
			j++;
		}
	}


	/* *
	 * bytesToFloatsOldVersion 
	 *  Method converts bytes from byte array into floats in the given float destination array from the given offset 
	 */
	static void bytesToFloatsOldVersion( float[] floatDst, int offset, byte[] bytes, int numBytes){
		// Same big-endian decoding, but the first float lands at floatDst[offset].
		int j = offset;
		for ( int i = 0; i < numBytes; ){
			int bits = ( (bytes[i++] & 0xFF) << 24 ) |
			( (bytes[i++] & 0xFF) << 16 ) |
			( (bytes[i++] & 0xFF) <<  8 ) |
			( (bytes[i++] & 0xFF) <<  0 );

			floatDst[j] = Float.intBitsToFloat(bits); 
			j++;
		}
	}

	/*
	 * Builds a new BasicBlock for the given bounds and fills it from the remote server.
	 */
	@Override
	public DataBlock subblock(ISBounds db) {
		// The new block's own bounds become the destination and db the source, and the fill runs
		// through psubblockUDP.
		BasicBlock basicBlock = new BasicBlock(db, recordDesc);
		subBasicBlock( basicBlock, basicBlock.getBounds(), db );
		return basicBlock;
	}

	/**
	 * Background thread that asks the RMI server for the region in currentSubBounds; a
	 * RemoteException is only printed.
	 */
	private class ServerSubblock extends Thread{

		ServerSubblock(){}

		public void run(){
			try{
				fileServer.subblock(currentSubBounds);
			}catch(RemoteException e){System.out.println(" In client thread, can't find remote object " + e.toString());};
		}
	}

	/**
	 * Static synchronized on the class, so receives from every instance and from ClientStarter run
	 * one at a time.
	 */
	public static synchronized void ReceiveData() {
		receiveData(Integer.MAX_VALUE);
	}

	/**
	 * Reads the size line, rejects sizes above maxSize, allocates exactly fileSize bytes and lets
	 * the native call fill them. Any exception, including the size check, leaves dstByteArray
	 * empty, so callers copy zero bytes; a cap of 40 with 48 announced gives an empty buffer.
	 */
	private static synchronized void receiveData(int maxSize) {
		try {
			System.out.println("Waiting for the data size from server ... " );
			ServerToClientControlInfo();
			System.out.println("Back from  ServerToClientControlInfo(File Size) in ReceiveData().");
			System.out.println("Data Size: " + fileSize );
			if (fileSize > maxSize) {
				throw new IOException("Data size " + fileSize + " exceeds destination capacity " + maxSize);
			}

			dstByteArray = new byte[fileSize];
			System.out.println("Calling native receive data method ... ");
			// The elapsed milliseconds of the native call alone are printed as Transfer_Time.
			start = System.currentTimeMillis();
			NativeReceiveData(dstByteArray, ipStr, serverDataPort, fileSize);	// Native Function called to do the actual data receiving
			end = System.currentTimeMillis();
			System.out.println("Done with native data receiving ... " );
			System.out.println("%%% Transfer_Time " + (end-start));
		}
		catch(Exception exception)
		{
			dstByteArray = new byte[0];
			exception.printStackTrace();
		}

	}


	/**
	 * Reads one line from a new connection to the server's control port, waiting up to ten
	 * minutes. A timeout leaves ctrl_info null, which becomes an IOException, and an empty line
	 * makes charAt(0) throw.
	 */
	public static void ServerToClientControlInfo() throws IOException
	{

		String ctrl_info = null;
		clientSocket = new Socket(ip,serverControlPort);
		try {
		BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		try{
			clientSocket.setSoTimeout(600000);
			ctrl_info = inFromServer.readLine();
		}catch(SocketTimeoutException e){new SDBError(0, "clientSocket Timed Out");}
		if (ctrl_info == null) throw new IOException("No control info from server");

		if(ctrl_info.charAt(0) == 'F')
		{
		}
		else if(ctrl_info.charAt(0) == 'S')
		{
			// Everything from index 6 to the end must parse as a decimal int; otherwise
			// NumberFormatException propagates and fileSize keeps its old value.
			String fileSize_s = ctrl_info.substring(6, ctrl_info.length());
			int receivedSize = Integer.parseInt(fileSize_s);
			if (receivedSize < 0) {
				clientSocket.close();
				throw new IOException("Invalid data size: " + receivedSize);
			}
			fileSize = receivedSize;
		}
		} finally {
			clientSocket.close();
		}
	}


	/**
	 * Waits for the server to connect to welcomeSocket, writes info plus a newline and closes;
	 * writeBytes keeps only the low byte of each char, so the text must be ASCII.
	 */
	public static void ClientToServerControlInfo(String info) throws IOException
	{
		try{
			connectionSocket = welcomeSocket.accept();
		}catch(SocketTimeoutException e){new SDBError(0, "WelcomeSocket Timed Out");}
		try {
		DataOutputStream outToServer = new DataOutputStream(connectionSocket.getOutputStream());
		String ctrl_packet = info + '\n';
		outToServer.writeBytes(ctrl_packet);
		} finally {
			connectionSocket.close();
		}
	}	

	/**
	 * Sends the first length bytes raw over a newly accepted connection, with no size prefix;
	 * length must not exceed the array length.
	 */
	public static void ClientToServerStencilPartitionList(byte[] partitionList, int length) 	throws IOException { 
		try {
			connectionSocket = welcomeSocket.accept();
		} catch(SocketTimeoutException e){new SDBError(0, "WelcomeSocket Timed Out");}
		try {
		OutputStream outToServer = connectionSocket.getOutputStream();
		outToServer.write(partitionList, 0, length);
		outToServer.flush();
		} finally {
			connectionSocket.close();
		}
	}

	/**
	 * Sends a one-byte code over a new alarm connection and waits up to ten minutes for one reply
	 * byte. Any value but 0, including -1 at end of stream, prints a warning, and a timeout goes
	 * to SDBError without being rethrown.
	 */
	public static void SendControlCode(byte code) throws IOException{

		int ack;
		clientAlarmSocket = new Socket(ip, serverAlarmPort);
		try {
		OutputStream os = clientAlarmSocket.getOutputStream();
		InputStream is = clientAlarmSocket.getInputStream();
		os.write((int)code);
		os.flush();
		try{
			clientAlarmSocket.setSoTimeout(600000);
			ack = is.read();
			if (ack != 0) System.out.println("Non zero acknowledge from server in SendControlCode()");
		}catch(SocketTimeoutException e){new SDBError(0, "clientAlarmSocket Timed Out");}
		
		} finally {
			clientAlarmSocket.close();
		}
	}

	/**
	 * Runs ReceiveData on its own thread; the result is left in the static dstByteArray.
	 */
	public static class ClientStarter extends Thread
	{
		public void run()
		{
			try{
				ReceiveData();
			}catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}

	public void clearCache(){
		try {
			System.out.println("Clearing Server Cache");
			// 'C' uses the same alarm-port exchange as 'A' and 'D'; a failure is only printed.
			SendControlCode((byte)'C');
		} 
		catch (IOException e) {System.out.println(e);}
	}

	public static void main(String[] args) {
	}

};//class
