/*
 * Fetches data for a data source from a remote server, with one control line per short TCP
 * connection and the payload as numbered UDP datagrams. activate binds the datagram and control
 * sockets and names the file. buildBounds turns the requested index bounds into the text that
 * TheClient sends. TheClient reassembles the datagrams into dstByteArray, records gaps in the
 * sequence numbers and hands them to PacketRetransmission, which runs rounds until nothing is
 * missing; psubblockUDP and pdatumUDP then copy or convert that array into the caller's block or
 * datum. All transfer state lives in static fields shared by every instance and by the ClientAlarm
 * and ClientStarter threads, and each control exchange must follow the server's order.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

public class RemoteUDPClient extends PhysicalDataSource {
    
    private Server fileServer = null;
    private String	fileServerURL = null;

    /**
     * Stream that readBytes pulls binary data from; it must be set before readBytes or readFloats
     * runs.
     */
    private    DataInputStream	input;

    private	String	remoteXmlFile;
    private	String	remoteSourceName;
    
    /**
     * Source bounds of the latest psubblockUDP call, which ServerSubblock passes to the remote
     * server.
     */
    private ISBounds currentSubBounds = null;
	
    private	byte[] tmpBuffer;	// Used to buffer bytes from binary files
    /**
     * Length of tmpBuffer, 61440 bytes from the constructor, a multiple of 4 so that readFloats
     * converts whole floats per chunk.
     */
    private	int tmpBufferSize;
    
    private long time = 0;

    /**
     * Data arrives on clientDataPort by UDP, control lines are read by connecting to
     * serverControlPort and written when the server connects to clientControlPort, and
     * serverAlarmPort is read by ServerToClientAlarm.
     */
    public static int serverDataPort          = 1111;
    public static int serverControlPort       = 2223;
    public static int serverAlarmPort         = 3333;
    public static int clientDataPort          = 5555;
    public static int clientControlPort       = 4445;
    public static ServerSocket welcomeSocket      = null;
    public static Socket connectionSocket     = null;
    public static Socket clientSocket         = null;
    public static Socket clientAlarmSocket    = null;
    /**
     * Datagram socket bound by activate; every receive in this class uses it.
     */
    public static DatagramSocket ds           = null;
    /**
     * Server address resolved from the source URL host; every outgoing control connection goes to
     * it.
     */
    public static InetAddress ip              = null;
    public static String fileName             = null;
    /**
     * fileSize and buffer_size are set only by 'S' and 'B' control lines; buffer_size is either
     * -1, which ends TheClient's loop, or the positive payload length of one datagram.
     */
    public static int fileSize;
    public static int buffer_size;
    public static int packetSize;
    /**
     * Number of datagrams needed for fileSize, rounded up; rempart is the byte count of the last
     * one when it is partial, else 0.
     */
    public static int times                   = 0;
    public static int rempart                 =0;
    /**
     * Count of datagrams stored, across the first pass and the retransmission rounds.
     */
    public static int number_packets          = 0;
    /**
     * Sequence numbers found missing in the current pass, with lostPacketCounter valid entries;
     * more than 100000 pending entries would throw ArrayIndexOutOfBoundsException.
     */
    public static int[] lostPacketArray       = new int[100000];
    public static int lostPacketCounter       = 0;
    /**
     * Comma-joined form of the lost list that is sent to the server.
     */
    public static String missedPacket         = null;
    /**
     * Last sequence number accepted; ClientAlarm compares it over 100 ms to detect a stall, and
     * the exception paths treat the numbers after it as lost.
     */
    public static int globalVal               = 0;
    /**
     * start and end bound each timed transfer, in milliseconds.
     */
    public static long start;
    public static long end;
    public static int statusFlag        =0; //0: Transfer in progress; 1: Finish transfer
    /**
     * Reassembled payload of exactly fileSize bytes; datagram n lands at offset n*buffer_size.
     */
    public static byte[] dstByteArray   = null;
             
    /**
     * Coordinates and text produced by buildBounds and sent by TheClient.
     */
    public static int[] lower = null;
    public static int[] upper = null;
    public static String  bounds;



   
   /**
    * Allocates a 61440-byte scratch buffer and keeps the source URL, which activate parses for the
    * server host and the file path.
    */
   public RemoteUDPClient(String name,	RecordDescriptor	recordDesc,	ISBounds theBounds,
   		AxisOrdering ordering, String URL, String serverURL) {
   	super(name,	recordDesc,	theBounds, ordering, URL);
   	
	fileServerURL = serverURL;
	tmpBufferSize =	61440;
	tmpBuffer = new byte[tmpBufferSize];
	remoteSourceName = URL;
  }

   /**
    * fileName is also overwritten by any 'F' control line the server sends.
    */
   static public void setFileName(String name)
   {
       fileName =name; 
   }
    /**
	* Opens the data and control sockets, exchanges the first control message with
	* the server and sends it the requested file name.
	*/
	public void	activate() {
	
	   
	    super.activate();
	    try {
	    // The host name and the file path are taken from the source URL.
	    java.net.URI sourceURI = new java.net.URI(remoteSourceName);
	    String roughName= sourceURI.getHost();

	    // Binds the fixed client data port; receive then waits at most 20 seconds, and the
	    // transfer loops reset the same timeout before each receive.
	    ds = new DatagramSocket(clientDataPort);
	    ds.setSoTimeout(20000); 
            // No accept timeout is set here, so each ClientToServerControlInfo call blocks until
            // the server connects.
            welcomeSocket = new ServerSocket(clientControlPort);
            ip = InetAddress.getByName(roughName);
            // ip must be resolved first because this call connects to it; depending on its first
            // letter, the line read may set fileName, fileSize or buffer_size.
            ServerToClientControlInfo();
	    System.out.println("Done...");
            // Blocks until the server connects to clientControlPort, then sends the URL path as
            // one line.
            ClientToServerControlInfo("File Name: " + sourceURI.getPath());
          
	    } 
	    
	    catch	(RemoteException exc)	{
			// RemoteException extends IOException, so its clause has to come before the
			// IOException one; this failure is only printed.
			System.out.println("Error in lookup: " + exc.toString());
	    } 
	    catch(java.io.IOException exc) {
			// Socket failures, including an unknown host, are rethrown unchecked so the caller
			// learns the source could not start; a malformed URI falls to the last clause and is
			// only printed.
			System.out.println("Socket IO exception" + exc.toString());
			throw new IllegalStateException("Socket IO exception" + exc.toString(), exc);
	    } 
	    catch	(Exception exc)	{
			System.out.println(exc.toString());
	    }
	}
    /**
     * Binds the control port with an accept timeout of 10,800,000 ms (three hours), after which
     * accept throws SocketTimeoutException; activate binds the same port, so only one of them can
     * hold it at a time.
     */
    public static void openWelcomeSocket() throws Exception
    {
       welcomeSocket = new ServerSocket(clientControlPort);
       welcomeSocket.setSoTimeout(10800000);
    }
    public static void closeWelcomeSocket() throws Exception
    {
        welcomeSocket.close();
    }
	/**
	 * Closes the control listener before the datagram socket; if welcomeSocket is null, the
	 * NullPointerException is caught and ds stays open.
	 */
	public void	deactivate() {
	    
	    super.deactivate();
		try  {
                    welcomeSocket.close(); 		
                    ds.close();
		} 
		catch	(Exception exc)	{
			System.out.println(exc.toString());
		}
	}
        public static void getSocketRef(ServerSocket socket)
        {
            socket = welcomeSocket;
        }
        /**
         * Sends the text as one control line and blocks until the server connects; unlike
         * buildBounds, it does not change the stored bounds string.
         */
        public static void setBasicBlockBounds(String boundsText) throws Exception
        {
            ClientToServerControlInfo(boundsText);
        }
	/**
	 * Replaces the name that activate parses for host and path, so it only takes effect when
	 * called before activate.
	 */
	public void setRemoteDataSource(String xmlFile,	String dsName) {
	
		remoteXmlFile =	xmlFile;
		remoteSourceName = dsName;
	}



	/*
	 * Creates a datum for the record descriptor and fills it from the server.
	 */
	public Datum datum(IndexSpaceID	did) {
		
		// The descriptor fixes the storage type that pdatumUDP switches on.
		Datum returnVal	= getRecordDescriptor().createDatum();
		
		datum(returnVal, did); 
		return returnVal;
	}




	/**
	 * One index is requested as bounds whose lower and upper corners are both did, so its
	 * coordinates appear twice: did (2,3) gives "#,4,2,3,2,3".
	 */
	public void	datum(Datum datum, IndexSpaceID	did) {
          
            buildBounds(new ISBounds(did, did));
            pdatumUDP(datum, did);
	}

	public void datum(Datum datum, IndexSpaceID did, RecordSpec recSpec) {
            
	}
	
	public void datum(Datum datum, IndexSpaceID did, FieldIDMapper mp) {
		
            
	}

	public Datum datum(IndexSpaceID did, RecordSpec spec) {
		
           Datum returnVal = null;

            return returnVal;
		
	}
    

         
        /**
         * Storage type 2 runs a full transfer and hands the reassembled array to the datum; the
         * other listed types only print a message.
         */
        protected void pdatumUDP(Datum datum, IndexSpaceID did) {
       
        int dataType = datum.getStorageType();

        switch (dataType) 
            {
            case 2:
                     // TheClient allocates a new dstByteArray for each file, so the datum receives
                     // the last file of the transfer.
                     TheClient();  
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
		new InternalFaultError(0,"Unimplemented storage type in RemoteBFDS.pssublockUDP()");  	
            }               
      
    }
  
        /**
         * Dispatches on the concrete block class to the mapper-based variants.
         */
        public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds	srcBounds, FieldIDMapper mp) {

    	if (dstBlock instanceof	BasicBlock)	{
            subBasicBlock((BasicBlock) dstBlock, dstBounds, srcBounds, mp);
        }
    	else if	(dstBlock instanceof CompositeBlock) {
            subCompositeBlock((CompositeBlock) dstBlock, dstBounds, srcBounds, mp);
        }
    	else {
            new SDBError(1,	"RemoteBFDS.subbblock::  Unimplemented method. Unknown DataBlock type");
        }
    }
   

    void subCompositeBlock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
        
            new SDBError(1,"RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

    void subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds) {
       
            new SDBError(1,"RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}


    void	subCompositeBlock(CompositeBlock	dstBlk, ISBounds dstBnds, ISBounds srcBnds, RecordSpec recSpec) {
        
    
        new	SDBError(1,"RemoteBFDS.subCompositeBlock::  Unimplemented method!");
	}

    /**
     * Any block that is not a BasicBlock is cast to CompositeBlock, so another DataBlock subclass
     * throws ClassCastException here.
     */
    public void	subblock(DataBlock dstBlock,	ISBounds dstBounds, ISBounds srcBounds, RecordSpec	recSpec) {

    	if (dstBlock instanceof BasicBlock) {
            subBasicBlock((BasicBlock) dstBlock, dstBounds, srcBounds, recSpec);
        } 
    	else {
            subCompositeblock((CompositeBlock) dstBlock, dstBounds, srcBounds, recSpec);
        }
    }

    void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds,	ISBounds srcBounds, RecordSpec recSpec) {
        

        new SDBError(1,"RemoteBFDS.subBasicBlock::  Unimplemented method!");
    }

    void subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds,	ISBounds srcBnds, FieldIDMapper	mp) {
     

    	new SDBError(1,"RemoteBFDS.subBasicBlock::  Unimplemented method!");
    }

    private void subCompositeblock(CompositeBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec recSpec) {
   
    	new SDBError(1,"RemoteBFDS.subBasicBlock::  Unimplemented method!");
    }

    /**
     * Builds the bounds text before the transfer so that TheClient sends the requested region;
     * exceptions from the transfer are printed, which can leave dstBlock partly filled, and blocks
     * of neither class are ignored.
     */
    public void subblock(DataBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {
        this.buildBounds(srcBounds);

    	if (dstBlock instanceof	BasicBlock)	{
     
            try {
                psubblockUDP((BasicBlock) dstBlock, dstBounds, srcBounds);      
            }  
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }	   

        else if	(dstBlock instanceof CompositeBlock) {
            subCompositeBlock((CompositeBlock) dstBlock, dstBounds, srcBounds);
        }
    	}
    /**
     * Same path as the BasicBlock branch of subblock; here psubblockUDP builds the bounds text
     * itself.
     */
    protected	void subBasicBlock(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) {

        try {
            psubblockUDP(dstBlock, dstBounds, srcBounds);
        }  
        catch (Exception exception) {
            exception.printStackTrace();
        }
	}

   
    /**
     * Precondition: activate has run, and dstBlock's byte or float array can hold fileSize bytes.
     */
    protected void psubblockUDP(BasicBlock dstBlock, ISBounds dstBounds, ISBounds srcBounds) throws Exception {
       
	int	dataType = dstBlock.getStorageType();
	// Kept for ServerSubblock, which asks the remote server for this region.
	currentSubBounds = srcBounds;
	buildBounds(srcBounds);

        switch (dataType) 
            {
            		case 2:	// Raw	bytes
                          // Find out how many bytes have to be copied and copy them to dstBlock.getBytes()
                    TheClient();
                    int start = 0;
                
                    // Copies chunk by chunk to matching offsets, fileSize bytes in all: fileSize
                    // 10000 with packetSize 4096 gives times 3 and rempart 1808, so 4096 bytes are
                    // copied at 0 and at 4096, then 1808 at 8192.
                    if (rempart == 0)
                    {
                        for  (int i=0 ; i<times ; i++)
                        {   
                          System.arraycopy(dstByteArray, start, dstBlock.getBytes(), start, packetSize);
                          start += packetSize;
                        }
                    }
                    else
                    {
                        // A single partial chunk means the whole file is shorter than one packet.
                        if (times ==1)
                        {
                            System.arraycopy(dstByteArray, 0, dstBlock.getBytes(), 0,rempart);
                        }
                        else
                        {
                            for  (int i=0 ; i<(times -1); i++)
                              {   
                                System.arraycopy(dstByteArray, start, dstBlock.getBytes(), start, packetSize);
                                start += packetSize;
                              }
                            System.arraycopy(dstByteArray, start, dstBlock.getBytes(), start,rempart);
                        }
                    }
                    break;
            		case 5:   
				System.out.println("Short not implemented");
				break;   
            		case 7: 
				System.out.println("Int not implemented");
				break;   
            		case 8:  	       
				// The byte count passed equals fileSize in each branch and must be a multiple of
				// 4; times is 0 only for an empty file, where rempart is also 0 and nothing is
				// converted.
				TheClient();             
                                if ((times != 0)&&(rempart !=0))
                                {
                                    bytesToFloats(dstBlock.getFloats(), dstByteArray, ((times-1)*packetSize)+rempart);	
                                }
                                else if ((times != 0)&&(rempart == 0))
                                {
                                    bytesToFloats(dstBlock.getFloats(), dstByteArray, times*packetSize);
                                }
                                else
                                {
                                  bytesToFloats(dstBlock.getFloats(), dstByteArray, rempart);  
                                }
				break;      
         		case 9:
				System.out.println("Double not implemented");
				break;      
           		default:
				new	InternalFaultError(0,"Unimplemented storage type in RemoteBFDS.pssublockUDP()");
            }
	
    }
         /**
          * Encodes the bounds as '#', the number of coordinates, the lower coordinates and then
          * the upper ones, comma separated: lower (0,0) and upper (9,19) give "#,4,0,0,9,19".
          * upper needs at least one entry because its last element is appended separately, without
          * a trailing comma.
          */
         public void buildBounds(ISBounds srcBounds) {
             
                lower =	srcBounds.getLowerArray();
                upper =	srcBounds.getUpperArray();
		
                int	k = 0;
                k = lower.length + upper.length;
                bounds = "#,"+k+",";

                for (int i = 0;	i < lower.length; i++) {
                    bounds = bounds+lower[i]+",";
                }
      
                for (int i = 0;	i < upper.length-1; i++) {
                    bounds = bounds+upper[i]+",";
                }
                
                bounds = bounds+upper[upper.length-1];

              
        }
 

	/**
	 * Loops because read may return fewer bytes than asked; an IOException ends the read early and
	 * is only printed, which leaves the rest of dstArray unchanged.
	 */
	private void readBytes(byte[] dstArray, int numBytes) {
        int	bytesRead = 0;
        int	count =0;


        try	{
            while (bytesRead < numBytes) {
                bytesRead += input.read(dstArray, bytesRead,
    				numBytes - bytesRead);
                count++;
            }
        } 
	catch (IOException e)	{
            System.out.println(" IO exeception "+ e.toString());
        }
	}

	/*
	 * This reads bytes from the binary source into the supplied destination float
	 * array.
	 */
	private	void readFloats(float[] dstArray)
	{
      	// Reads 4 bytes per float in chunks the size of tmpBuffer: 40000 floats are 160000 bytes,
      	// read as 2 chunks of 61440 and a leftover of 37120, with floatOffset advancing by 15360
      	// per chunk.
      	int numBytes = dstArray.length * 4;
        int	numLoop	= numBytes / tmpBufferSize;
        int leftover = numBytes	% tmpBufferSize;
        int	floatOffset	= 0;

        for	(int i = 0;	i <	numLoop; i++)
		{
            readBytes(tmpBuffer, tmpBufferSize);
    	    RemoteBFDS.bytesToFloats(dstArray, floatOffset, tmpBuffer, tmpBufferSize);
       	    floatOffset += (tmpBufferSize / 4);
    	}

        // Runs even when leftover is 0, in which case it reads and converts nothing.
        readBytes(tmpBuffer, leftover);

   	// Now	transform the bytes	into floats
        RemoteBFDS.bytesToFloats(dstArray, floatOffset,	tmpBuffer, leftover);
    }

    public	long transmitTime()	{
      
        return time;
    }

	/*
	 * Converts big-endian bytes into floats stored from the start of floatDst.
	 * 
	 * numBytes	is the number of bytes that can be	transformed	into floats.
	 */
	 static void	bytesToFloats(float[] floatDst,	byte[] bytes, int numBytes)
    {	
        // numBytes must be a multiple of 4 that fits within bytes, since each step consumes four
        // bytes, and floatDst needs numBytes/4 slots.
        int	j =	0;

        for	(int i = 0;	i <	numBytes; j++)	// Four	bytes per float.
       	{
            // Big-endian, with the first byte as the high byte; the 0xff masks stop a negative
            // byte from sign-extending into the upper bits.
            int	bits = ((bytes[i++] & 0xff) << 24) |
    						  ((bytes[i++] & 0xff) << 16) |
    						  ((bytes[i++] & 0xff) << 8) |
    						  (bytes[i++] & 0xff);
            floatDst[j]	= Float.intBitsToFloat(bits);
        }
    }
    
	 /**
	  * Same decoding as bytesToFloats, but writing from floatDst[offset] instead of index 0.
	  */
	 static void	bytesToFloatsOldVersion(float[] floatDst, int offset, byte[] bytes, int numBytes)
	 {	
         int	j =	offset;

         for	(int i = 0;	i <	numBytes; j++)	// Four	bytes per float.
        	{
            	int	bits = ((bytes[i++] & 0xff) << 24) | 
     							    ((bytes[i++] & 0xff) << 16) | 
                                    ((bytes[i++] & 0xff) << 8) | 
                                    (bytes[i++] & 0xff); 
            	floatDst[j]	= Float.intBitsToFloat(bits);
        	}
	}

	/**
	 * Allocates a block shaped by db and fills it through a transfer; the destination and source
	 * bounds are the same.
	 */
	public DataBlock	subblock(ISBounds db) {
		
		BasicBlock basicBlock =	new	BasicBlock(db, recordDesc);
		subBasicBlock(basicBlock, basicBlock.getBounds(), db);
		
		return basicBlock;
	}
    
	/**
	 * Returns exactly numBits characters, the low numBits bits of aNumber padded on the left with
	 * zeros: 5 with 8 bits gives "00000101", and -1 with 4 bits gives "1111".
	 */
	private String toBinaryString(int aNumber, int numBits) {
	
		int maxVal = (int) (Math.pow(2, numBits) - 1);
		String returnVal;
		
		aNumber	&= maxVal;
		String	s =	Integer.toBinaryString(aNumber);
	
		/* s is now the binary representation	of aNumber.	It has no more than numBits bits
		 in it since it was masked to numBits bits, but it may have fewer, so we will pad it.
		*/
		int numPadChars =	numBits	- s.length();
	
		for	(int i = 0;	i <	numPadChars; i++) {
			s =	"0"	+ s;
		}

        returnVal =	s;
		
		return returnVal;
		}

	/**
	 * Thread that asks the remote server object for the region last requested through
	 * psubblockUDP; a RemoteException is only printed.
	 */
	private class	ServerSubblock	extends	Thread {

        
            
            ServerSubblock() {
        
            }
    
            public void	run() {

                try {
                    fileServer.subblock(currentSubBounds);
                    
                } 
                catch (RemoteException e) {
                    System.out.println(" In client thread, can't find remote object "+ e.toString());
                }
   
            }

          
               
    } 
        
    /**
     * Client side of one or more file transfers. Each pass reads a buffer size, where -1 ends the
     * loop, and then a file size, receives numbered datagrams into dstByteArray and reports gaps
     * for retransmission. A receive timeout throws SocketTimeoutException, an IOException that is
     * not a SocketException, so it leaves through the outer catch, which treats every number after
     * the last one received as lost.
     */
    public static void TheClient() {
       
	byte[] seqBytes = new byte[4];
        int loop_counter = 0;
       
        try {   
               // Opening handshake: one line from the server, then the bounds text from
               // buildBounds, then "Wait"; if the server expects a different order, both sides
               // block on their sockets.
               ServerToClientControlInfo();
               ClientToServerControlInfo(bounds);
               ClientToServerControlInfo("Wait"); 
              while(true)
               {
                  ServerToClientControlInfo();  
                  start = System.currentTimeMillis();
                  // A 'B' line can only set -1 or a positive size, so -1 here is the server's end
                  // signal and buffer_size is never 0 in the division below.
                  if (buffer_size == -1)
                  {
                      break;
                  }
                  packetSize = buffer_size;
                  ServerToClientControlInfo();
                  // Rounds up: fileSize 10000 and buffer_size 4096 give times 3 and rempart 1808,
                  // while fileSize 8192 gives times 2 and rempart 0.
                  times = fileSize/buffer_size;
                  rempart = fileSize%buffer_size;
                  if (rempart !=0)
                  {
                     times = times+1;
                  }
                  // Each datagram carries buffer_size data bytes followed by a 4-byte sequence number.
                  byte[] receiveData = new byte[buffer_size+4];

                  // Each branch sizes the array to exactly fileSize; times is 0 only for an empty
                  // file.
                  if ((times != 0)&&(rempart !=0))
                   {
                        dstByteArray = new byte [((times-1)*buffer_size) + rempart];
                   }
                  else if ((times != 0)&&(rempart == 0))
                   {
                        dstByteArray = new byte [times*buffer_size];
                   }
                  else
                   {
                        dstByteArray = new byte [rempart];
                   } 
                  // currentSeqNum is the next number expected in order; the lost list and
                  // missedPacket start empty for each file.
                  int currentSeqNum = 0;
                  loop_counter = 0;
                  missedPacket = "";
                  lostPacketCounter = 0; 
                  // The server sends one more control line before the first datagram.
                  ServerToClientControlInfo();         
                  // Ends once the datagram numbered times-1 is stored, because loop_counter then
                  // becomes seqNum+1 = times; earlier gaps stay in the lost list, and an empty
                  // file receives nothing.
                  while(loop_counter != times)
                  {
                       
                       try
                       {
                           // A new packet object over the same buffer each time; the trailing 4
                           // bytes of each datagram hold its sequence number.
                           DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                           ds.setSoTimeout(20000);
                           ds.receive(receivePacket);
                           
                           seqBytes[0] = receiveData[buffer_size];
                           seqBytes[1] = receiveData[buffer_size+1];
                           seqBytes[2] = receiveData[buffer_size+2];
                           seqBytes[3] = receiveData[buffer_size+3];

                           int seqNum = Seqnum_Decoder(seqBytes);
                           // Numbers outside 0..times-1 would index past dstByteArray, so such
                           // datagrams are dropped without changing any counter.
                           if (seqNum < 0 || seqNum >= times)
                           {
                               continue;
                           }
                           loop_counter = seqNum;
                           globalVal = loop_counter;

                               // Track gaps in the sequence numbers as lost packets.
                               if (currentSeqNum == loop_counter)
                               {
                                  currentSeqNum++;
                               }
                               else if(currentSeqNum > loop_counter)
                               {
                                  // A late arrival for an earlier gap is removed from the lost
                                  // list by shifting the later entries down one place; a number
                                  // not in the list, such as a duplicate, changes nothing.
                                  for (int i=0; i<lostPacketCounter; i++)
                                          {
                                                  if (lostPacketArray[i] == loop_counter)
                                                  {
                                                          for (int j=i; j<lostPacketCounter-1; j++)
                                                          {
                                                                  lostPacketArray[j] = lostPacketArray[j+1];			
                                                          }
                                                  lostPacketCounter--;
                                                  break;
                                                  }
                                          }
                               }
                               else
                               {
                                  // A jump ahead records every skipped number as lost: expecting 3
                                  // and receiving 6 records 3, 4 and 5, and 7 is expected next.
                                  // Entries are appended in ascending order.
                                  for (int l=currentSeqNum; l<loop_counter; l++)
                                  {
                                   lostPacketArray[lostPacketCounter] = l;
                                   lostPacketCounter++;
                                  }
                                  currentSeqNum = loop_counter + 1;
                               }
                       
                           // Copies the payload to seq*buffer_size; only the last datagram carries
                           // fewer useful bytes, and only when rempart is not 0.
                           number_packets++;
                           if (loop_counter != times-1)
                           {
                               System.arraycopy (receiveData, 0, dstByteArray, loop_counter*buffer_size, buffer_size);
                           }
                           else
                           {
                               if (rempart != 0)
                               {
                                   System.arraycopy (receiveData, 0, dstByteArray, loop_counter*buffer_size, rempart);
                               }
                               else
                               {
                                 System.arraycopy (receiveData, 0, dstByteArray, loop_counter*buffer_size, buffer_size);  
                               }
                           }
                           loop_counter++;
                       }
                       catch (SocketException e)
                       {
                          // A closed socket ends this pass; numbers after the last one received
                          // are not added to the lost list here.
                          break;
                       }
                  }  
                  // Tells ClientAlarm that reception has finished, so it no longer treats a
                  // stalled counter as loss.
                  statusFlag = 1;
                  
		    ////// All of the missed packets of a file are stored in a single string.
		    if (lostPacketCounter >0)
		    {
		        // Joins the list with commas and no trailing comma, for example 3,4,5,9.
		        for (int k=0;k<lostPacketCounter;k++)
			{
			
			    if (k != lostPacketCounter-1)
			    {
			        missedPacket += Integer.toString(lostPacketArray[k]) + ",";
			    }
			    else
			    {
				    
			        missedPacket += Integer.toString(lostPacketArray[k]);
			    }
			}
		    }
                    // The server sends one line and then receives the list; an empty line means
                    // nothing is missing, and no retransmission round follows.
                    ServerToClientControlInfo();
                    ClientToServerControlInfo(missedPacket);
                    if (!missedPacket.equals("")) 
		    {
		        PacketRetransmission (missedPacket);
		    }
                    // start was taken after the buffer-size line, so the interval covers the
                    // file-size exchange, reception and retransmission.
                    end = System.currentTimeMillis( );
                    System.out.println("%%% Transfer_Time "+(end - start)); 
               }

                    // Reached only when buffer_size -1 ends the loop; the exception path leaves
                    // number_packets unchanged.
                    number_packets = 0;
                } 
                catch (Exception exception) 
                {
                   try
                   {
                    // Any exception, such as a receive timeout, ends all passes: numbers after
                    // globalVal are appended to the lost list, the same report and retransmission
                    // as the normal path run, and one extra control line is read from the server
                    // at the end.
                    System.out.println("******Lost last packet(s) case.******");
                    for (int l=globalVal+1; l<times; l++)
		    {
		        lostPacketArray[lostPacketCounter] = l;
		        lostPacketCounter++;
		    }
                    if (lostPacketCounter >0)
		    {
		        for (int k=0;k<lostPacketCounter;k++)
			{
			
			    if (k != lostPacketCounter-1)
			    {
			        missedPacket += Integer.toString(lostPacketArray[k]) + ",";
			    }
			    else
			    {
				    
			        missedPacket += Integer.toString(lostPacketArray[k]);
			    }
			}
		    }
                    ServerToClientControlInfo();
                    ClientToServerControlInfo(missedPacket);
                    if (!missedPacket.equals("")) 
		    {
                        PacketRetransmission (missedPacket);
                    }
                    end = System.currentTimeMillis( );
                    System.out.println("%%% Transfer_Time "+(end - start));
                    ServerToClientControlInfo();
                   }
                   catch (Exception ex) 
                   {
                        ex.printStackTrace();
                   }
                }
            }
            
            /**
             * Its static wait(int) sleeps n milliseconds and is chosen over Object.wait(long) for
             * an int argument; an interruption is printed and cuts the sleep short.
             */
            public static class InterPacketDelay extends Thread {
                public static void wait(int n) {
                 try{
                Thread.sleep(n);
               
               }
               catch (
InterruptedException exception) {
                exception.printStackTrace();
               }
             }
            }


	    /**
	     * Receives the datagrams listed in missed, a comma list such as "3,7,9", into
	     * dstByteArray, then reports the numbers still missing and calls itself with them; the
	     * recursion ends when a round reports an empty list. The expected number advances through
	     * the list in order, so the logic expects resends in list order.
	     */
	    public static void PacketRetransmission (String missed) 
	    {
		int lostRetranPacketCounter=0, loop_counter=0, packetCounter=0, packetSeqnum=0, startPos=0, endPos=0,tokenCounter=0;
		StringTokenizer st = new StringTokenizer(missed,",");
		StringTokenizer st1 = new StringTokenizer(missed,",");
		String missedRetranPacket = "";
                
                // Counts the tokens first so that lostPackets is sized exactly, and a second
                // tokenizer parses them; a token that is not an integer throws
                // NumberFormatException here, outside the try.
                while (st.hasMoreTokens()) 
		{
		    st.nextToken();
		    tokenCounter ++;
		}
               

		int[] lostPackets = new int[tokenCounter];
		int x = 0;

		while (st1.hasMoreTokens()) 
		{
		    lostPackets[x] = Integer.parseInt(st1.nextToken());
		    x++;
		}
		// Numbers lost again in this round, at most 100000 of them.
		int[] lostRetranPacketArray = new int[100000];
		byte[] receiveData = new byte[buffer_size+4];
		byte[] seqBytes = new byte[4];

		try 
		{
                      // The server sends one control line before the resent datagrams.
                      ServerToClientControlInfo();
	             while (loop_counter !=tokenCounter)
	             {
			 
			 try
			 {
			     DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			     ds.setSoTimeout(20000);
			     ds.receive(receivePacket);
                             // The number expected next is the list entry at position
                             // loop_counter.
                             int currentSeqNum=lostPackets[loop_counter];
			     seqBytes[0] = receiveData[buffer_size];
			     seqBytes[1] = receiveData[buffer_size+1];
			     seqBytes[2] = receiveData[buffer_size+2];
			     seqBytes[3] = receiveData[buffer_size+3];
                          
                             packetSeqnum = Seqnum_Decoder(seqBytes);
                             // Out-of-range numbers are dropped, as in TheClient.
                             if (packetSeqnum < 0 || packetSeqnum >= times)
                             {
                                 continue;
                             }
                             globalVal = packetSeqnum;

                             if ((currentSeqNum == packetSeqnum)&& (packetSeqnum< lostPackets[x-1]))
                             {
                                 currentSeqNum = lostPackets[loop_counter+1];
                             }
                             else if (currentSeqNum < packetSeqnum)
                             {
                                 // The server skipped ahead within the list, so the entries from
                                 // the expected one up to, but not including, the received one are
                                 // lost again. For list 3,7,9, expecting 3 and receiving 7 marks 3
                                 // and moves loop_counter to the position of 7, so 9 is expected
                                 // next. A number that is not in the list is dropped.
                                 endPos = -1;
                                 for (int i=0;i<x; i++)
                                 {
                                     if (lostPackets[i] == currentSeqNum)
                                     {
                                        startPos=i;
                                     }
                                     else if (lostPackets[i] == packetSeqnum)
                                     {
                                        endPos=i;
                                     }
                                 }
                                 if (endPos < 0)
                                 {
                                     continue;
                                 }
                     		for (int l=startPos; l<endPos; l++)
		     		{ 
		     	    		lostRetranPacketArray[lostRetranPacketCounter] = lostPackets[l];
		     	            	lostRetranPacketCounter++;
		            	     }
                                loop_counter = endPos;
                                if (loop_counter != x-1)
                                {   
                                currentSeqNum = lostPackets[loop_counter+1];
                                }
                             }
                             else if (currentSeqNum == lostPackets[x-1])
                             {

                             }
                         

                             else
                             {
                                 // An earlier number arriving late is struck from the lost-again
                                 // list; an unknown number changes nothing.
                                 for (int i=0;i<lostRetranPacketCounter; i++)
                                 {
                                     if (lostRetranPacketArray[i] == packetSeqnum)
                                     {
                                         for (int j=i; j<lostRetranPacketCounter-1; j++)
                                         {
                                            lostRetranPacketArray[j] = lostRetranPacketArray[j+1];		
                                         }
                                         lostRetranPacketCounter--;
                                         break;
                                     }
                                 }
                             }

                      	 // Placement matches TheClient, so a resent datagram overwrites exactly
                      	 // its own region.
                      	 number_packets++;
				     if (packetSeqnum != times-1)
			              {
				      	  System.arraycopy (receiveData, 0, dstByteArray, packetSeqnum*buffer_size, buffer_size);
				      }
			              else
			              {
				              if (rempart != 0)
				              {
				                  System.arraycopy (receiveData, 0, dstByteArray, packetSeqnum*buffer_size, rempart);
				              }
				              else
				              {
					      System.arraycopy (receiveData, 0, dstByteArray, packetSeqnum*buffer_size, buffer_size);  
				              }
			              }	
			      	// loop_counter counts positions in lostPackets, not sequence numbers; the
			      	// round ends after tokenCounter positions.
			      	loop_counter++;
				packetCounter++;
			  }
			  catch (SocketException e) 
			  {
			     break;
                          }
		     }

			// Builds the comma list of numbers lost again; it stays empty when every entry
			// arrived.
			for (int k=0;k<lostRetranPacketCounter;k++)
			{

				if (k != lostRetranPacketCounter-1)
				{
				    missedRetranPacket += Integer.toString(lostRetranPacketArray[k]) + ",";
				 }
				else
				{

				    missedRetranPacket += Integer.toString(lostRetranPacketArray[k]);
				}
			}

			// A control line from the server, then the list; a non-empty list starts another
			// round.
			ServerToClientControlInfo();
			ClientToServerControlInfo(missedRetranPacket); 

		   	if (!missedRetranPacket.equals("")) 
		    	{
		    		PacketRetransmission (missedRetranPacket);
			}

		}
		catch (Exception exception) 
		{
                   try
                   {
                
                    // After an exception, the entries from the position of globalVal to the end of
                    // the list are reported as missing again; if globalVal is not in the list,
                    // startPos keeps its earlier value, which is 0 unless a jump set it.
                    for (int i=0;i<x; i++)
                     {
                         if (lostPackets[i] == globalVal)
                         {
                            startPos=i;
                            break;
                          }
                     }
                     for (int l=startPos; l<x; l++)
		     {                      
		     	    lostRetranPacketArray[lostRetranPacketCounter] = lostPackets[l];
		     	    lostRetranPacketCounter++;
		     }
                     for (int k=0;k<lostRetranPacketCounter;k++)
		     {
                      if (k != lostRetranPacketCounter-1)
		      {
		        missedRetranPacket += Integer.toString(lostRetranPacketArray[k]) + ",";
                       }
		      else
		      {				    
		        missedRetranPacket += Integer.toString(lostRetranPacketArray[k]);
		      }
		    }
		    ServerToClientControlInfo();
		    ClientToServerControlInfo(missedRetranPacket); 
		    if (!missedRetranPacket.equals(""))
                    {
		        PacketRetransmission (missedRetranPacket);
                    }
                }
                 catch (Exception ex)
                 {
                    ex.printStackTrace();
                 }
			
		}
	}
    /**
     * Reads one control line over a new TCP connection to the server and dispatches on its first
     * letter: 'F' sets fileName, 'S' sets fileSize and 'B' sets buffer_size, each from the text
     * after a fixed-length prefix. Other letters change nothing. A null line from a closed
     * connection, or an empty line, throws from charAt, and the socket is still closed.
     */
    public static void ServerToClientControlInfo() throws Exception {
    
        
        
        clientSocket = new Socket(ip, serverControlPort);
        try {
        BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        String ctrl_info = inFromServer.readLine();
        
	     if (ctrl_info.charAt(0)=='F')
	     {
	         fileName = ctrl_info.substring(11, ctrl_info.length());
	        
	     }
	     else if (ctrl_info.charAt(0)=='S')
	     {
                 
	         int size = Integer.parseInt(ctrl_info.substring(6, ctrl_info.length()));
	         // Negative sizes are refused before fileSize changes, so the previous value stays.
	         if (size < 0)
	         {
	             clientSocket.close();
	             throw new IOException("Invalid file size: " + size);
	         }
	         fileSize = size;
	         
	     }
             else if (ctrl_info.charAt(0)=='B')
             {
                 int size = Integer.parseInt(ctrl_info.substring(13, ctrl_info.length()));
                 // Only -1 or 1..Integer.MAX_VALUE-4 pass, so buffer_size+4, the length of the
                 // datagram buffer, cannot overflow, and -1 stays free as the end signal.
                 if (size == 0 || size < -1 || size > Integer.MAX_VALUE - 4)
                 {
                     clientSocket.close();
                     throw new IOException("Invalid buffer size: " + size);
                 }
                 buffer_size = size;
             }

             }
             finally
             {
                 clientSocket.close();
             }
    }
    /**
     * Sends one line by accepting the next connection from the server on welcomeSocket, so the
     * call blocks until the server connects; each message uses its own connection, closed after
     * the write. welcomeSocket must already be open, as activate or openWelcomeSocket leave it.
     */
    public static void ClientToServerControlInfo(String info) throws Exception {

        connectionSocket = welcomeSocket.accept();
        try {
        
        DataOutputStream outToServer = new DataOutputStream(connectionSocket.getOutputStream());
        // writeBytes keeps only the low byte of each char, so the line has to be ASCII text.
        String ctrl_packet = info + '\n';
        outToServer.writeBytes(ctrl_packet);
        }
        finally {
            connectionSocket.close();
        }
       
    }

    /**
     * Reads one line from the server's alarm port and closes the connection; the line does not
     * change any field.
     */
    public static void ServerToClientAlarm() throws Exception {
        
        clientAlarmSocket = new Socket(ip, serverAlarmPort);
        try {
        BufferedReader alarmFromServer = new BufferedReader(new InputStreamReader(clientAlarmSocket.getInputStream()));
        String ctrl_info = alarmFromServer.readLine();
        
         if (ctrl_info.charAt(0)=='O')
	 {
	 }
        } finally {
	clientAlarmSocket.close();
        }
    }

    
    /**
     * Decodes 4 bytes big-endian. The shifts bind tighter than the masks, and the masks remove
     * each byte's sign extension: bytes 0,0,1,2 give 258, while a first byte with its top bit set
     * gives a negative number that the callers drop as out of range.
     */
    public static int Seqnum_Decoder(byte[] bytes)
    {
        return bytes[0] << 24 & 0xFF000000 | bytes[1] << 16 & 0xFF0000 | bytes[2] << 8 & 0xFF00 | bytes[3] &  0xFF;
    }
    /**
     * Starts a watchdog that checks for stalled reception after 2000 ms.
     */
    public static void AlarmThreadStart()
    {
	    ClientAlarm alarmThread = new ClientAlarm (2000);
	    alarmThread.start();
	}
    public static class ClientAlarm extends Thread 
    {
	private int sleepTime;
	InterPacketDelay t = new InterPacketDelay();
	int oldGlobalVal, newGlobalVal, flag;

	public ClientAlarm (int time) {

	    sleepTime = time;
	}

	/**
	 * Sleeps sleepTime, then samples globalVal twice, 100 ms apart. If it has not moved while
	 * reception is still running, the numbers after globalVal are declared lost, the
	 * retransmission exchange runs and the elapsed time is sent; otherwise a new alarm is started,
	 * so the check repeats about every 2.1 seconds while progress continues.
	 */
	public void run()
	{   
            try
            {
	         sleep(sleepTime);
                 oldGlobalVal = globalVal;
                
                 InterPacketDelay.wait(100);
                 newGlobalVal = globalVal;
                // No progress while the transfer is still running: treat the rest as lost.
                if ((oldGlobalVal == newGlobalVal) && (statusFlag ==0))
                {
                         // Appends to any gaps that TheClient has already recorded in the shared
                         // list.
                         for (int l=globalVal+1; l<times; l++)
                         {
                                lostPacketArray[lostPacketCounter] = l;
                                lostPacketCounter++;
                         }
                         if (lostPacketCounter >0)
                         {
                                 for (int k=0;k<lostPacketCounter;k++)
                                 {

                                         if (k != lostPacketCounter-1)
                                         {
                                             missedPacket += Integer.toString(lostPacketArray[k]) + ",";
                                         }
                                         else
                                         {

                                             missedPacket += Integer.toString(lostPacketArray[k]);
                                         }
                                 }
                         }
                         ServerToClientControlInfo();
                         ClientToServerControlInfo(missedPacket);
                         if (!missedPacket.equals("")) 
                         {
                             PacketRetransmission (missedPacket);
                         }
                         end = System.currentTimeMillis( );
                         ClientToServerControlInfo("Time: "+(end - start));
                         ServerToClientControlInfo();
                         number_packets = 0;
                }
                else
                {
                    AlarmThreadStart();
                }
            }
            catch (Exception exception) 
            {
                exception.printStackTrace();
            }
       } 
    }

    /**
     * Runs TheClient on its own thread and prints any exception that escapes it.
     */
    public static class ClientStarter extends Thread {		

        public void	run()
		{

            try
	    {
	        TheClient();
		
	    }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
         }
    }     

    public static void main (String [] args) {   
     
    }
   
}
