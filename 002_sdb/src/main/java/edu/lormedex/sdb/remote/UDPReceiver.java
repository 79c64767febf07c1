/*
 * Receives a byte block sent as UDP datagrams by UDPSender and asks for lost packets to be sent
 * again. Each datagram holds buffer_size data bytes followed by a 4-byte big-endian sequence
 * number. ReceiveData places each packet at its sequence number times buffer_size in the caller's
 * array, records gaps and sends the comma-separated list of missing numbers through the
 * RemoteMessenger. PacketRetransmission then receives the resent packets and recurses until
 * nothing is missing. Static fields such as buffer_size, times, rempart, dstByteArray and the
 * lost-packet arrays carry state between these methods, so setBufSize, setRemoteMessenger and
 * setClientCtrlSocket must be called before ReceiveData.
 */
package edu.lormedex.sdb.remote;

import edu.lormedex.sdb.datasource.GraniteRemoteClient;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.StringTokenizer;

public class UDPReceiver extends DataReceiver {

    	private byte[] bArray;
    	private ByteBuffer datumBuffer;
    	private FloatBuffer fdatumBuffer;
    	private Socket dataSocket;
    	private DataInputStream input;
    	private byte[] tmpBuffer;
    	private int tmpBufferSize;
    	private String ctrlMsg = null;
    	private long t1 = 0, t2 = 0, time = 0;
    	public static int serverControlPort = 2223, serverAlarmPort = 3333, clientDataPort = 5555, clientControlPort = 4445;
    	private RemoteMessenger rm;
    	public static ServerSocket welcomeSocket;

    	public static DatagramSocket ds;
    	public static InetAddress ip;
    	public static int fileSize, buffer_size, packetSize;
    	public static int times = 0, rempart = 0, number_packets = 0;
    	public static int[] lostPacketArray = new int[100000];       // array for the packets lost packets in the current run
    	public static int lostPacketCounter;
    	public static String missedPacket;
    	public static int globalVal;
    	public static long start, end;
    	public static int statusFlag = 0;                                 // Status flag for indicating the status of the Reception information. 0 - No information received 1 - Reception complete 2- Reception failed.
    	public static byte[] dstByteArray;
    	public static int[] lower, upper, lowerSpaceArray, upperSpaceArray, lowerPartitioningArray, upperPartitioningArray;

    	// This will contain the lower and upper bounds of the partitioning of the space among the server
    	//and the client.

    	public static String bounds;
    	private boolean sentStencilConstructorInfo = false;

    	public UDPReceiver() { 	
    		serverIP = null;
    		serverDataPort = 0;
    		rm = null;
    		welcomeSocket = null;
    		missedPacket = "";
    		try {
    			// Binds the shared static datagram socket on clientDataPort; if binding fails only
    			// a stack trace is printed and ds keeps its previous value.
    			ds = new DatagramSocket(clientDataPort);
    		} catch (SocketException se) {
    			se.printStackTrace();
    		}
    	}

    	public void setRemoteMessenger(RemoteMessenger rm) {
    		this.rm = rm;
    	}


    	public void setClientCtrlSocket(ServerSocket ssock) {
    		welcomeSocket = ssock;
    	}

    	public void freeResource() {
    		if (ds != null) ds.close();
    	}

    	// set the global value of the buffer_size sent from server

    	public void setBufSize(int size) {
    		buffer_size = size;
    	}


    	private void readBytes(byte[] data, int length){
    		ReceiveData(data, length);
    	}

    	/**
    	 * Needs four bytes per float, so 10 floats read 40 bytes through ReceiveData before
    	 * GraniteRemoteClient.bytesToFloats converts them.
    	 */
    	private void readFloats(float[] dstArray){
		
    		int byteSize = dstArray.length*4;    		
    		byte[] tmpBuffer = new byte[byteSize];
			
    		readBytes(tmpBuffer, byteSize);
    		GraniteRemoteClient.bytesToFloats(dstArray, tmpBuffer, byteSize);
    	}


	//Function which sends the missing packet information to the server. 

	public void SendMissingPacketInfo(String missedPacket) {
		System.out.println("Missing packet info on client side: " +missedPacket);
		rm.PassivelySendControlInfo(welcomeSocket, missedPacket, serverIP);
	}

	/**
	 * Joins four bytes big-endian, masking each one so the sign extension of a negative byte
	 * cannot spill into higher bits; {0,0,1,2} gives 258. UDPSender.Seqnum_Encoder writes the
	 * inverse.
	 */
	public static int Seqnum_Decoder(byte[] seqBytes) {
		
		return ((seqBytes[0] << 24) & 0xff000000  | (seqBytes[1] << 16) & 0xff0000 |  (seqBytes[2] << 8) & 0xff00  | (seqBytes[3] ) & 0xff);        	

    }

	/**
	 * Runs reception rounds until the control message "Buffer Size: -1" arrives. Returns 1 if
	 * statusFlag ended at 2 after an unexpected exception, otherwise 0; fileSize is the byte count
	 * expected per round and must fit in dstByteArray.
	 */
	public int ReceiveData(byte[] dstByteArray, int fileSize) {

	byte[] seqBytes = new byte[4];
    int loop_counter = 0;
    int currentSeqNum;
    statusFlag = 0;
	InterPacketDelay ipd = new InterPacketDelay();
		
	try {

		do{
		

		start = System.currentTimeMillis();

			// A buffer_size of -1 means there is no more data, so the loop stops before dividing
			// by it.
			if (buffer_size == -1)
				break;
				// Example: fileSize 2500 with buffer_size 1000 gives times 3 and rempart 500.
				packetSize = buffer_size;
				times = fileSize/buffer_size;                                                                  // 1st case: When filesize is a multiple of buffer_size and thus rempart = 0
				rempart = fileSize % buffer_size;

				if (rempart != 0)
				{
					times = times + 1;                                                                   // 2nd case: When filesize is not a multiple of buffer_size and thus after the loop is fillsize - rempart

				}
				
				// Room for buffer_size data bytes plus the 4-byte sequence trailer, the same
				// length UDPSender sends.
				byte[] receiveData = new byte[buffer_size+4];

				UDPReceiver.dstByteArray = dstByteArray;                                                  // the caller's array receives the packets, also those retransmitted

				currentSeqNum = 0;
				loop_counter = 0;
				missedPacket = "";
				lostPacketCounter = 0;
		
				while (loop_counter != times)
				{
					try {	
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
					// Twenty seconds without a datagram ends the round through the
					// SocketTimeoutException handler below.
					ds.setSoTimeout(20000);
					ds.receive(receivePacket);
					
					seqBytes[0] = receiveData[buffer_size];
			    	seqBytes[1] = receiveData[buffer_size+1];
			    	seqBytes[2] = receiveData[buffer_size+2];
			    	seqBytes[3] = receiveData[buffer_size+3]; 
			    					
			    	int decodedSeqNum = Seqnum_Decoder(seqBytes);
			    	// Out-of-range numbers are dropped, so they can neither index past
			    	// dstByteArray nor end the loop.
			    	if (decodedSeqNum < 0 || decodedSeqNum >= times)
			    		continue;

			    	// loop_counter follows the sequence number rather than counting packets, so
			    	// the round ends when the last-numbered packet arrives, whether or not earlier
			    	// ones came.
			    	loop_counter = decodedSeqNum;
			   
			    	globalVal = loop_counter; 
					
					// currentSeqNum is the next number expected in order. With times 5, receiving
					// 0, 1 and 3 leaves currentSeqNum at 4 and the lost list as [2]; a late 2 then
					// takes the middle branch and is removed, and a following 4 matches and ends
					// the round.
					if (currentSeqNum == loop_counter)
					{
						currentSeqNum = currentSeqNum+1;
					}

					else if (currentSeqNum >= loop_counter)
					{
						// A late or repeated packet is removed from the lost list while the rest
						// keep their order; a duplicate that is not in the list changes nothing.
						for (int i=0; i<lostPacketCounter; i++)
						{
							if(lostPacketArray[i] == loop_counter)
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
						// Every number skipped between the expected one and this packet is
						// recorded as lost.
						for (int l=currentSeqNum; l<loop_counter; l++)
						{                                                             // Lost packets saved sequentially
							lostPacketArray[lostPacketCounter] = l;
							lostPacketCounter++;
						}
						
						currentSeqNum = loop_counter + 1;
					}

					number_packets++;
					// Every packet except the last fills a whole buffer_size slot. The last one
					// copies only rempart bytes when the size is not a multiple, which drops the
					// sender's '*' padding.
					if (loop_counter != times-1)
					{	
						System.arraycopy(receiveData, 0, dstByteArray, loop_counter*buffer_size, buffer_size);
					}

					
					else                                    // In both cases, we use the loop_counter variable to copy the packet at the input
					{                                       // Via the loop_counter variable, we can copy at the correct offset 
						if (rempart != 0) {
							System.arraycopy(receiveData, 0, dstByteArray, loop_counter*buffer_size, rempart);
					

						
							}
							else {
							System.arraycopy(receiveData, 0, dstByteArray, loop_counter*buffer_size, buffer_size);
							}
					}

					loop_counter = loop_counter + 1;                                   // MUST : Increment the loop_counter otherwise infinite looping will occur

					}

					catch (SocketException exception) {
						// A SocketException ends the round without recording the packets after
						// currentSeqNum as lost.
						break;
					}
					catch (SocketTimeoutException exception) {
						for (int l=currentSeqNum; l<times; l++) {                 // Packets after the last one received are lost
							lostPacketArray[lostPacketCounter] = l;
							lostPacketCounter++;
						}
						break;
					}
					
				}

					// Marks the round complete; a 2 set by an earlier failure is kept.
					if (statusFlag != 2) statusFlag = 1;

					// Builds a comma-separated list; lost packets 2 and 5 give "2,5".
					if (lostPacketCounter > 0) {
						for (int k=0; k < lostPacketCounter; k++) {
							if (k != lostPacketCounter-1) {
								missedPacket = missedPacket + lostPacketArray[k]+",";
							}
							
							else missedPacket = missedPacket + lostPacketArray[k];
						}
					}

					// The list is sent even when empty, and UDPSender treats an empty reply as
					// nothing to resend; retransmission is awaited only when something is missing.
					SendMissingPacketInfo(missedPacket);
					
					if (!missedPacket.equals(""))
						PacketRetransmission(missedPacket);
					
					end = System.currentTimeMillis();
					// The next control message decides whether another round follows.
					ctrlMsg = rm.ActivelyReceiveControlInfo(serverIP, serverControlPort);

		} while (!"Buffer Size: -1".equals(ctrlMsg));

		number_packets = 0;
	}

	catch(SocketTimeoutException exception) {                                               // Catch the exception of a timeout.
		System.out.println("Socket Time Out in ReceiveData()");                             // Can be replaced by whatever action to take in case of a timeout.
		System.exit(1);
	}
	catch(Exception exception) {
		// Any other exception marks failure and treats every packet after the last decoded one as
		// lost. It still runs the report, retransmission and control-message steps once.
		statusFlag = 2;

		try{

			for (int l=globalVal+1; l<times; l++)  {                    // Save the rest of the packets in the lostPacketArray as they are lost ...
				lostPacketArray[lostPacketCounter] = l;
				lostPacketCounter++;
			}
			if (lostPacketCounter > 0) {
						for (int k=0; k < lostPacketCounter; k++) {
										if (k != lostPacketCounter-1) {
												missedPacket = missedPacket + lostPacketArray[k]+",";
										}
										
										else missedPacket = missedPacket + lostPacketArray[k];
						}
			}

	SendMissingPacketInfo(missedPacket);
	
	if (!missedPacket.equals(""))
		PacketRetransmission(missedPacket);
	

	end = System.currentTimeMillis();

	ctrlMsg = rm.ActivelyReceiveControlInfo(serverIP, serverControlPort);
}
catch(Exception ex) {
	ex.printStackTrace();
}
}

return (statusFlag == 2) ? 1 : 0;

}

// this class completes the required delay after sending each packet

public static class InterPacketDelay extends Thread {
	/**
	 * Sleeps n milliseconds; an interrupt only prints a trace and ends the pause early.
	 */
	public static void wait(int n) {
		try
		{
			Thread.sleep(n);
		}
		catch(InterruptedException exception)
		{
			exception.printStackTrace();
		}
	}    
}

/**
 * Receives the packets named in packetList, an ascending comma-separated list as built by
 * ReceiveData, and copies each into dstByteArray. It then reports those still missing and recurses
 * until that report is empty.
 */
public void PacketRetransmission(String packetList) {

	int lostRetranPacketCounter = 0, loop_counter = 0, packetCounter = 0, packetSeqnum = 0, startPos = 0, endPos = 0;
	int tokenCounter = 0;
	StringTokenizer st = new StringTokenizer(packetList, ",");
	StringTokenizer st1 = new StringTokenizer(packetList, ",");
	String missedRetranPacket = "";

	InterPacketDelay ipd = new InterPacketDelay();

	// The list is tokenized twice: once to size lostPackets and once to parse it.
	while (st.hasMoreTokens()) {
		st.nextToken();
		tokenCounter++;
	}

	int[] lostPackets = new int[tokenCounter];
	int x = 0;

	while (st1.hasMoreTokens()) {
		lostPackets[x] = Integer.parseInt(st1.nextToken());
		x++;
	}

	byte[] receiveData = new byte[buffer_size+4];

	try {

		while (loop_counter != tokenCounter) {
			try {

			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			ds.setSoTimeout(20000);
			ds.receive(receivePacket);

			// The expected packet is the list entry at loop_counter.
			int currentSeqNum = lostPackets[loop_counter];

			seqBytes[0] = receiveData[buffer_size];
			seqBytes[1] = receiveData[buffer_size+1];
			seqBytes[2] = receiveData[buffer_size+2];
			seqBytes[3] = receiveData[buffer_size+3]; 

			int decodedSeqNum = Seqnum_Decoder(seqBytes);
			if (decodedSeqNum < 0 || decodedSeqNum >= times)
				continue;

			packetSeqnum = decodedSeqNum;  
			globalVal = packetSeqnum;           

			if (currentSeqNum == packetSeqnum && packetSeqnum < lostPackets[x-1]) 
			{	
				currentSeqNum = lostPackets[loop_counter + 1];
			}

			else if (currentSeqNum < packetSeqnum) {
				
				// A packet beyond the expected one means the entries in between were skipped. With
				// list [2,5,7], expected 2 and arriving 7, startPos is 0 and endPos is 2, so 2 and
				// 5 are recorded as still missing and loop_counter jumps to 2.
				for (int i=0; i<x; i++) {
					if (lostPackets[i] == currentSeqNum)
						startPos = i ;

					else if (lostPackets[i] == packetSeqnum) {
						endPos = i;
					}   	  
				}

				for (int l=startPos; l<endPos; l++) {
					lostRetranPacketArray[lostRetranPacketCounter] = lostPackets[l];
					lostRetranPacketCounter++;
				}

				loop_counter = endPos;
				if (loop_counter != x-1)
					currentSeqNum = lostPackets[loop_counter+1];
			}

			else if (currentSeqNum != lostPackets[x-1]) {

				// A packet lower than expected was recorded as missing by an earlier jump, so it
				// is removed from that record.
				for (int i=0; i<lostRetranPacketCounter; i++) {

					if (lostRetranPacketArray[i] == packetSeqnum) {

						for (int j=i; j<lostRetranPacketCounter-1; j++) {
							lostRetranPacketArray[j] = lostRetranPacketArray[j+1];
						}

						lostRetranPacketCounter--;
						break;
					}   	  
				}
			}

			number_packets++;
			if (packetSeqnum != times-1)
			{	
				System.arraycopy(receiveData, 0, dstByteArray, packetSeqnum*buffer_size, buffer_size);
			}

			else
			{                                       
				if (rempart != 0) {                 
					System.arraycopy(receiveData, 0, dstByteArray, packetSeqnum*buffer_size, rempart);
				}
				else
					System.arraycopy(receiveData, 0, dstByteArray, packetSeqnum*buffer_size, buffer_size);
			}
				// loop_counter advances only when the packet reaches the expected entry. In the
				// example above, 7 >= 7 moves it to 3, which equals tokenCounter and ends the
				// loop.
				if (packetSeqnum >= lostPackets[loop_counter])
					loop_counter = loop_counter + 1;                                   // MUST : Increment the loop_counter otherwise infinite looping will occur
				packetCounter++;
			}
			catch (SocketException exception) {
				break;
			}
		}
		// lostRetranPacketCounter is local, so each recursive call lists only what it missed
		// itself; the recursion reuses the static array, but this call reads nothing from it
		// afterwards.
		for (int k=0; k<lostRetranPacketCounter; k++) {
			if (k != lostRetranPacketCounter-1) {
				missedRetranPacket = missedRetranPacket + lostRetranPacketArray[k]+",";
			}	      
			else 
				missedRetranPacket = missedRetranPacket + lostRetranPacketArray[k];
		}

		SendMissingPacketInfo(missedRetranPacket);

		if (!missedRetranPacket.equals(""))
			PacketRetransmission(missedRetranPacket);
	}
	catch(Exception exception) {

		try {
			// A timeout or other error lands here. Entries from the position of the last decoded
			// sequence number to the end of the list are reported as missing, and retransmission
			// recurses.
			for (int i=0; i<x; i++) {
				if (lostPackets[i] == globalVal) {
					startPos = i;
					break;
				}
			}
			
			for (int l=startPos; l<x; l++) {
				lostRetranPacketArray[lostRetranPacketCounter] = lostPackets[l];
				lostRetranPacketCounter++;
			}
			
			for (int k=0; k<lostRetranPacketCounter; k++) {
				if (k != lostRetranPacketCounter-1) {
					missedRetranPacket = missedRetranPacket + lostRetranPacketArray[k]+",";
				}
				
				else 
					missedRetranPacket = missedRetranPacket + lostRetranPacketArray[k];
			}
			
			SendMissingPacketInfo(missedRetranPacket);

			if (!missedRetranPacket.equals(""))
				PacketRetransmission(missedRetranPacket);	
		}
		
		catch (Exception ex) {
			// Only a failure during this recovery sets statusFlag to 2, and that makes ReceiveData
			// return 1.
			statusFlag = 2;
			ex.printStackTrace();
		}	
	}
}
/**
 * Shared by every PacketRetransmission call, with a fixed capacity of 100000 entries.
 */
static int[] lostRetranPacketArray = new int[100000];    // array for the packets lost packets in the retransmission rounds only
/**
 * A 4-byte trailer buffer that PacketRetransmission reuses for every packet.
 */
static byte[] seqBytes = new byte[4];
}
