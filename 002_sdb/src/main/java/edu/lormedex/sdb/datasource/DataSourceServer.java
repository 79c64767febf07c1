/*
 * Serves a data source to remote clients, over RMI for control and a plain TCP socket for bulk
 * data. main binds an instance in the RMI registry. A client then calls setDataSource, which
 * builds and activates the source and starts one listener thread on port 1700 the first time.
 * After that the client connects to the port and calls subblock, which fills a byte array from the
 * source and writes it to the most recently accepted socket. The listener thread and the RMI call
 * threads share clientSocket and output, and output being non-null is the signal that a client is
 * connected.
 */
package edu.lormedex.sdb.datasource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/* This class is responsible for providing a sum service as well as the 
 * subblock operation from a datasource implemented using the 
 * PointOrderBFDS class.
 */

public class DataSourceServer extends UnicastRemoteObject implements Server {

    private final static long serialVersionUID = 0;

    /**
     * Replaced on each setDataSource call; subblock casts it to PointOrderBFDS, so any other kind
     * of source fails there.
     */
    private DataSource datasource = null;

    /**
     * Created on the first setDataSource call and kept for the life of the process.
     */
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;

    /**
     * Volatile because the listener thread writes it and subblock polls it from an RMI thread;
     * null means no client has connected since the last setDataSource.
     */
    private volatile DataOutputStream output = null;

    DataSourceServer() throws RemoteException {}
    
    public int sum(int a, int b) throws RemoteException {
        return a+b;
    }

    public int setDataSource(String xmlFileName, String dsName)
                             throws RemoteException {

        datasource = DataSource.create(dsName, xmlFileName);
        datasource.activate();

        int portNumber = 1700;
        output = null; // the next subblock goes to the client that connects after this call
        // Returning early when the socket already exists stops a second bind on the same port and
        // a second listener thread.
        if (serverSocket != null) return portNumber;

        try {
            serverSocket = new ServerSocket(portNumber); 
        }
        catch (IOException e) {
            System.out.println("Could not listen on port: " + portNumber);
            // A failed bind ends the whole server process, not just this remote call.
            System.exit(-1);
        }

        ListenServer listen = new ListenServer();
        listen.start();

        return portNumber;
    }

    public void subblock(ISBounds srcBounds) throws RemoteException {
        try {
            // Buffer size is the number of points in the bounds times the record size, e.g. 10 by
            // 10 bounds with 8-byte records give 800 bytes.
            byte byteArray[] =
                 new byte[srcBounds.volume() * 
                          datasource.getRecordDescriptor().byteSize ()];

            while (output == null) Thread.sleep(10); // until ListenServer has accepted the client
            clientSocket.setSendBufferSize (byteArray.length);
            ((PointOrderBFDS)datasource).rsubblock (byteArray, srcBounds);
            // Raw bytes with no length header, so the client must work out the size from the
            // bounds it asked for.
            output.write (byteArray);
        }
        catch (IOException | InterruptedException e) {
            System.out.println ("DataSourceServer.subblock" + e.toString());
            throw new RemoteException ("DataSourceServer.subblock", e);
        }
    }

    private class ListenServer extends Thread {

        ListenServer () {}

        public void run () {
            try {
                while (true) {
                    // Only one client is served at a time: each new connection replaces the old
                    // one, which is closed after the new socket is in place.
                    Socket previous = clientSocket;
                    clientSocket = serverSocket.accept();
                    if (previous != null) {
                        try { previous.close(); }
                        catch (IOException ce) {
                            System.out.println ("DataSourceServer close: " + ce.toString());
                        }
                    }
                    // Set after clientSocket, so once subblock sees a non-null output it also sees
                    // the matching socket.
                    output = new DataOutputStream (clientSocket.getOutputStream());
                    System.out.println ("socket sending buffer size :" +
                                        clientSocket.getSendBufferSize());
                }
            }
            catch (IOException e) {
                System.out.println("Accept failed: 1700");
                System.exit(-1);
            }
        }
    }

    public static void main(String args[])   {

        try {
            // The security manager is installed only when a policy file property is given.
            if (System.getProperty("java.security.policy") != null) // JDK 17: only with a policy
                System.setSecurityManager(new RMISecurityManager());
            DataSourceServer Server = new DataSourceServer();
            // Starts a registry on the default port inside this process; if one is already
            // running, creation fails and that one is used.
            try { LocateRegistry.createRegistry(Registry.REGISTRY_PORT); }
            catch (RemoteException e) { System.out.println("Using the running rmiregistry"); }
            // Host comes from the sdb.rmi.host property, defaulting to localhost, and rebind
            // replaces any earlier binding of the same name.
            Naming.rebind("//" + System.getProperty("sdb.rmi.host", "localhost") + "/SAMPLE-SERVER", Server);
            System.out.println("Server waiting.....");

        } 
        catch (MalformedURLException me) { 
            System.out.println("Malformed URL: " + me.toString()); 
        }
        catch (RemoteException re) {
            System.out.println("Remote exception: " + re.toString());
        }
    }
}
