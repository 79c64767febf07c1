package edu.lormedex.sdb.common;

import edu.lormedex.sdb.mdb.URL;

import java.util.HashMap;

/**
 * 
 * The WorkSpaceManager is an abstract class used to manage the WorkSpaces that 
 * are active in the SDB at any given point.  It allows one to use multiple 
 * WorkSpaces, registering them under unique names.  From the set of active 
 * WorkSpaces, a WorkSpace can be designated as the current working WorkSpace 
 * to be used is various operations.
 *
 *
 */

public abstract class WorkSpaceManager {

    /**
     * The registry is static, so it is shared by every caller in the JVM and is keyed by WorkSpace
     * name.
     */
    private static HashMap wsList = new HashMap();
    /**
     * Stays null until one of the setCurrentWorkSpace methods succeeds.
     */
    private static WorkSpace theCurrentWorkSpace;


    /**
     * This method will set the current working WorkSpace to a previously
     * registered WorkSpace.
     *
     * @param	wsName 
     *	the name of the WorkSpace to be set as the current working WorkSpace
     *
     * @return 
     *	returns true if the WorkSpace was set as the current WorkSpace and
     *  false if the WorkSpace was not able to be set as the current working
     *  WorkSpace.			
     */
    public static boolean setCurrentWorkSpace (String wsName) {

	// look for wsName WorkSpace in the registered WorkSpace table
	WorkSpace newWorkSpace = (WorkSpace) wsList.get(wsName); 

	// An unregistered name leaves the current WorkSpace unchanged.
	if ( newWorkSpace != null ) {
	    // the wsName WorkSpace has been registered and is placed
	    // as the current working WorkSpace.
	    theCurrentWorkSpace = newWorkSpace;
	    return true;
	}
	else {
	    // wsName WorkSpace has not been registered and cannot be set as
	    // the current WorkSpace.
	    return false;
	}
    } // End of setCurrentWorkSpace


    /**
     * This method will set the current working WorkSpace to a WorkSpace ws.
     * The ws WorkSpace is registered first if no WorkSpace of that name
     * has been registered yet.
     *
     * @param	ws 
     *	the WorkSpace to be set as the current working WorkSpace
     */
    public static void setCurrentWorkSpace (WorkSpace ws) {
	    // The result of registration is ignored. If another WorkSpace already holds the name, ws
	    // still becomes current, but setCurrentWorkSpace(name) would later return the registered
	    // one.
	    registerWorkSpace(ws);
	    theCurrentWorkSpace = ws;
    } // End of setCurrentWorkSpace


    /**
     * This method will return the current working WorkSpace.
     *
     * @return 
     *	returns a WorkSpace which holds the current working data types,
     *  Lattices, and DataSources.
     */
    public static WorkSpace getCurrentWorkSpace () {
	return theCurrentWorkSpace;
    } // End of getCurrentWorkSpace


    /**
     * 
     * This method will search for a WorkSpace named url.dbName in the wsList.
     * If no such WorkSpace is registered, it will create one from the url
     * and register it.
     * 
     * @param url
     *	a URL to specify a database name
     *
     * @return 
     *	returns a WorkSpace with a WorkSpace Name equal to url.dbName.
     */
    public static WorkSpace getWorkSpace(URL url) throws Exception {
    
	// WorkSpace(URL) takes its name from url.dbName. So repeated calls with the same dbName return
	// the same instance, and only the first call opens the database.
	WorkSpace ws = (WorkSpace) wsList.get(url.dbName);
	
	if ( ws == null ) {
	    // The WorkSpace url.dbName does not exist, create one
	    ws = new WorkSpace(url);
	    registerWorkSpace(ws);
	}
	return ws;
    } // End of getWorkSpace

    /**
     * 
     * This method will register the  WorkSpace ws in
     * the WorkSpaceManager.
     * 
     * 
     * @param WorkSpace ws
     *	a WorkSpace object to be registered
     *
     * @return 
     *	returns true if the WorkSpace was registered, false if not. 
     */
    public static boolean registerWorkSpace(WorkSpace ws) {
       
	// The first registration under a name wins, and names are never removed. A null ws throws
	// NullPointerException here.
	WorkSpace newWorkSpace = (WorkSpace) wsList.get(ws.getName()); 

	if ( newWorkSpace == null ) {
	// the ws WorkSpace is not registered, 
	//  proceed to register a new WorkSpace.
	    wsList.put(ws.getName(),ws);
	    return true;
	}
	else {
	    //	a WorkSpace of that name has already been registered
	    return false;
	}
    } // End of registerWorkSpace(WorkSpace ws)

    /**
     * ws1 and ws2 are registered through setCurrentWorkSpace, and ws4 is not. So "boom" is not
     * found until registerWorkSpace(ws4) is called. The registry is static, so this state stays
     * for the rest of the run.
     */
    public static void main (String [] args) {
	WorkSpace ws1 = new WorkSpace("foo");
	WorkSpace ws2 = new WorkSpace("bar");
	WorkSpace ws3 = new WorkSpace("baz");
	WorkSpace ws4 = new WorkSpace("boom");

	setCurrentWorkSpace(ws1);
	setCurrentWorkSpace(ws2);
	registerWorkSpace(ws3);
   
	System.out.println("*******WorkSpaceManager Tests*******");
	WorkSpace tempWS = getCurrentWorkSpace();
	System.out.println("  WorkSpaceManager.getCurrentWorkSpace() should return 'bar'-->" +
			   tempWS.getName());

	setCurrentWorkSpace(ws3);
	tempWS = getCurrentWorkSpace();
	System.out.println("  WorkSpaceManager.getCurrentWorkSpace() should return 'baz'-->" +
			   tempWS.getName());

	setCurrentWorkSpace("foo");
	tempWS = getCurrentWorkSpace();
	System.out.println("  WorkSpaceManager.getCurrentWorkSpace() should return 'foo'-->" +
			   tempWS.getName());

	System.out.println("  WorkSpaceManager.setCurrentWorkSpace(\"boom\") should return 'false'-->" +
			   setCurrentWorkSpace("boom"));

	System.out.println("  WorkSpaceManager.registerWorkSpace(ws1) should return 'false'-->" +
			   registerWorkSpace(ws1));
	System.out.println("  WorkSpaceManager.registerWorkSpace(ws4) should return 'true'-->" +
			   registerWorkSpace(ws4));

	System.out.println("******* End WorkSpaceManager Tests*******");


    } //end main unit test

} // End of WorkSpaceManager
