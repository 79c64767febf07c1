/*
 * Sends a byte array to the client as numbered UDP datagrams and resends whatever the client
 * reports missing. SendData cuts the data into buffer_size chunks, appends a 4-byte big-endian
 * sequence number to each, pads the last chunk with '*' and pauses between packets. It then reads
 * the missing-packet list over the RemoteMessenger, and PacketRetransmission resends those
 * packets, recursing until the list comes back empty. setServerDataPort, a setClientIP overload,
 * setBufSize with a positive value, setRemoteMessenger and setServerCtrlSocket must all be called
 * before SendData.
 */
package edu.lormedex.sdb.remote;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.SDBError;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class UDPSender extends Sender {
    protected int clientDataPort = Globals.clientDataPort, clientControlPort = Globals.clientControlPort;
    protected InetAddress ip;
    protected ServerSocket serverCtrlSocket;
    protected DatagramSocket ds;
    protected RemoteMessenger rm;
    protected String controlMsg;
    protected byte[] seq_num = new byte[4];
    /**
     * Size of the short last chunk, 0 when the data divides evenly; PacketRetransmission reads it
     * together with totalPackets.
     */
    private int rempart = 0;
    protected int totalPackets = 0;
    protected int buffer_size = 0;
    protected int finalDelay = 0;
    protected int initialDelay = 1;                     // 1 ms between packets unless set
    /**
     * Number of packets after which the pause switches from initialDelay to finalDelay; 0 keeps
     * initialDelay throughout.
     */
    protected int delayLength = 0;

    public UDPSender(){
        serverDataPort = Globals.serverDataPort;
        clientIP = null;
        ip = null;
        serverCtrlSocket = null;
        rm = null;
        controlMsg = null;
    }

    public void setRemoteMessenger(RemoteMessenger rm){
        this.rm = rm;
    }

    public void setServerCtrlSocket(ServerSocket ssock){
        serverCtrlSocket = ssock;
    }

    public void freeResource(){
        try{
            ds.close();
        }
        catch(Exception e){
            System.out.println("Error closing the datagram socket in UDPSender");
        }
    }

    public void setServerDataPort(int port){
        serverDataPort = port;
        try
        {
            ds = new DatagramSocket(serverDataPort);
            // The 600000 ms timeout affects only receives on this socket.
            ds.setSoTimeout(600000);
        }

        catch(SocketException se)
        {
            new SDBError(SDBError.Fatal, "Cannot open the data port " + port + ": " + se);
        }
        catch (IOException ioe) 
        {
			ioe.printStackTrace();
		}
    }

    @Override
    public void setClientIP(String newIP){
        clientIP = newIP;
		System.out.println("ClientIp is set to "+newIP);
		
		try
		{
			// If the name cannot be resolved, only a trace is printed and ip keeps its previous
			// value.
			ip = InetAddress.getByName(newIP);
		}
		catch(UnknownHostException uhe) 
		{
			uhe.printStackTrace();
		}

    }

    @Override
    public void setClientIP(InetAddress newAddress){
        ip = newAddress;
		// getHostName may do a reverse lookup; the resulting name is what the control messages are
		// addressed to.
		clientIP = newAddress.getHostName();
		System.out.println("ClientIp is set to "+clientIP);
    }

    public void setBufSize(int size)
    {
        buffer_size = size;
    }

    
    public void setInitialDelay(int delay)
    {
        initialDelay = delay;
    }


    public void setDelayLength(int dl)
    {
        delayLength = dl;                
    }


    public void setFinalDelay(int fd)
    {
        finalDelay = fd;                
    }

	
	/**
	 * Writes n big-endian into the first four bytes, so 258 gives {0,0,1,2};
	 * UDPReceiver.Seqnum_Decoder reverses it.
	 */
	public static void Seqnum_Encoder (byte[] seq_num, int n) {
		
        seq_num[0] = (byte)((n & 0xff000000) >>> 24);
        seq_num[1] = (byte)((n & 0xff0000) >>> 16);
        seq_num[2] = (byte)((n & 0xff00) >>> 8);
        seq_num[3] = (byte)(n & 0xff);
	}

    public String GetMissingPackets() {
        // Blocks on the RemoteMessenger until the client reports its comma-separated list of
        // missing sequence numbers, which is empty when none are missing.
        return rm.ActivelyReceiveControlInfo(clientIP, clientControlPort);
    }

    /**
     * Returns 0 in every path; a send failure only prints a trace, and the packet is left for the
     * client to request again.
     */
    public int SendData(byte[] bytes, int size) {
        if (size < bytes.length) bytes = java.util.Arrays.copyOf(bytes, size);  // only the first size bytes are sent
        InterPacketDelay ipd = new InterPacketDelay();
        int lowerlimit = 0;
        int upperlimit = 0;
        rempart = 0;                                     // when filesize is a multiple of buffer size
        int counter = 0;
        int delay = initialDelay;                        // delay between packets

        byte[] bytes_with_seq = new byte[buffer_size + 4];
        // Example: 2500 bytes with buffer_size 1000 give 2 full packets here, then a third packet
        // of 500 data bytes and 500 '*' bytes, making totalPackets 3.
        int times = bytes.length / buffer_size;
        totalPackets = times;
        // When buffer_size is at least the data length, an exact fit included, the else branch
        // sends a single packet.
        if (buffer_size < bytes.length)
        {

        for(int i=0; i<times; i++)                       // send all full-size packets
        {
            upperlimit = upperlimit + buffer_size;
            Seqnum_Encoder(seq_num, counter);
            System.arraycopy(bytes, lowerlimit, bytes_with_seq, 0, buffer_size);
            System.arraycopy(seq_num, 0, bytes_with_seq, buffer_size, 4);
            try
            {
                ds.send(new DatagramPacket(bytes_with_seq, 0, buffer_size+4, ip, clientDataPort));
			}
			catch (IOException ioe)
			{
                ioe.printStackTrace();
			}
            counter = counter + 1;
            lowerlimit = upperlimit;

            // With delayLength 3, the pauses after packets 0 and 1 use initialDelay and those from
            // packet 2 on use finalDelay.
            if (delayLength != 0)
            {
                if (counter == delayLength)
                {
                    delay = finalDelay;
                }
            }
            ipd.wait(delay);
        }

        if	(bytes.length % buffer_size != 0)                                // For case when buffer_size does not divide filesize
        {
            totalPackets = times + 1;
            rempart = bytes.length - lowerlimit;

            Seqnum_Encoder(seq_num, counter);
            System.arraycopy(bytes, lowerlimit, bytes_with_seq, 0, rempart);

            // Padding fills the unused tail so every datagram has the same length and the trailer
            // sits at offset buffer_size.
            if (rempart < buffer_size) {
                for (int k=rempart; k<buffer_size; k++)
                    bytes_with_seq[k] = '*';
            }
            System.arraycopy(seq_num, 0, bytes_with_seq, buffer_size, 4);
            try
            {
                ds.send(new DatagramPacket(bytes_with_seq, 0, buffer_size+4, ip, clientDataPort));
			}
			catch (IOException ioe)
			{
                ioe.printStackTrace();
			}
            counter = counter + 1;
            ipd.wait(delay);
        }

        // Retransmission rounds continue until the client returns an empty list.
        controlMsg = GetMissingPackets();
        if (!controlMsg.equals(""))
            PacketRetransmission(bytes, controlMsg);
        }
        else 
        {
            totalPackets = 1;
            // An exact fit gives 0 here, so PacketRetransmission resends the single packet in
            // full; otherwise rempart is the data length and the tail is padded below.
            rempart = bytes.length % buffer_size;
            Seqnum_Encoder(seq_num, counter);
            System.arraycopy(bytes, 0, bytes_with_seq, 0, bytes.length);

            if (bytes.length < buffer_size) {
                for (int k = bytes.length; k < buffer_size; k++)  {
                    bytes_with_seq[k] = '*';
                }
            }
            System.arraycopy(seq_num, 0, bytes_with_seq, buffer_size, 4);

            try
            {
                ds.send(new DatagramPacket(bytes_with_seq, 0, buffer_size+4, ip, clientDataPort));
			}
			catch (IOException ioe)
			{
                ioe.printStackTrace();
			}

            counter = counter + 1;
            ipd.wait(delay);
        	controlMsg = GetMissingPackets();
        	if (!controlMsg.equals(""))
            		PacketRetransmission(bytes, controlMsg);
        }

        // Sent only after retransmission has finished; UDPReceiver.ReceiveData compares against
        // this exact text to end its round loop.
        rm.PassivelySendControlInfo(serverCtrlSocket, "Buffer Size: -1", clientIP);
        return 0;
    }

    /**
     * Resends each listed packet with finalDelay between them, rebuilding its payload from bytes
     * with the totalPackets and rempart of the last SendData. It then asks for a new list and
     * recurses while that list is non-empty.
     */
    protected void PacketRetransmission(byte[] bytes, String missedPacket)
    {
        int counter = 0;
        int missedPacketNum = 0;
        InterPacketDelay ipd = new InterPacketDelay();
        System.out.println("In PacketRetransmission()");
        System.out.println("Missed packets: "+ missedPacket);
        StringTokenizer st = new StringTokenizer(missedPacket, ",");
        byte[] bytes_with_seq = new byte[buffer_size + 4];
        

        while (st.hasMoreTokens()) {
            missedPacketNum = Integer.parseInt(st.nextToken());
            Seqnum_Encoder(seq_num, missedPacketNum);

            // Any packet but the last is a full chunk; the last one is copied short and padded, or
            // copied whole when the data divided evenly.
            if(missedPacketNum != totalPackets-1) {
                System.arraycopy(bytes, missedPacketNum*buffer_size, bytes_with_seq, 0, buffer_size);
            }
            else if(rempart < buffer_size && rempart > 0) {
                System.arraycopy(bytes, missedPacketNum*buffer_size, bytes_with_seq, 0, rempart);
                for(int k = rempart; k < buffer_size; k++) {
                    bytes_with_seq[k] = '*';
                }
            }
            else if(rempart == 0 && missedPacketNum == totalPackets - 1) {
                System.arraycopy(bytes, missedPacketNum*buffer_size, bytes_with_seq, 0, buffer_size);
            }
            System.arraycopy(seq_num, 0, bytes_with_seq, buffer_size, 4);
            try
            {
                ds.send(new DatagramPacket(bytes_with_seq, 0, buffer_size+4, ip, clientDataPort));
			}
			catch (IOException ioe)
			{
                ioe.printStackTrace();
			}

            counter = counter + 1;   
            ipd.wait(finalDelay);
        }

        controlMsg = GetMissingPackets();
        if (!controlMsg.equals(""))
        {
            
            PacketRetransmission(bytes, controlMsg);
        }
        else
        {
            return;
        }
    }

    public static class InterPacketDelay extends Thread
    {
        /**
         * Sleeps n milliseconds; an interrupt prints a trace and ends the pause early.
         */
        public static void wait(int n)
        {
            try
            {
                Thread.sleep(n);
            }

            catch (InterruptedException exception)
            {
                exception.printStackTrace();
            }
        }
    }
}
