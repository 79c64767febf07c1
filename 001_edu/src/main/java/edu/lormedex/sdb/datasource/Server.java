/*
 * Remote RMI interface through which a client can point the server at a data source and ask for a
 * bounds region; every call may throw RemoteException.
 */
package edu.lormedex.sdb.datasource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/***********************************************************
 * Simple RMI server
 ***********************************************************/

public interface Server extends Remote {    
    
    int sum(int a, int b) throws RemoteException;
    int setDataSource( String xmlSourceFile, String url ) throws RemoteException;
    void subblock( ISBounds isb ) throws RemoteException;
}
