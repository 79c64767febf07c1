package edu.lormedex.sdb.common;

/**
 * Settings shared by the whole library: the indent step used by the
 * toString(String indent) methods, the codes of the remote data channel
 * protocols and the ports of the remote data service.
 * Each port can be set with a Java system property of the same name
 * prefixed by "sdb." (for example -Dsdb.serverDataPort=1111).
 */
public final class Globals {

    /**
     * The text added to the indent for each nested level of a toString(String indent).
     */
    public static String toStringIndent = "  ";

    /**
     * Data channel protocols of a remote data source.
     */
    public static final int TCP = 0;
    public static final int UDP = 1;
    public static final int UDT = 2;

    /**
     * The server sends data from this port.
     */
    public static int serverDataPort = Integer.getInteger("sdb.serverDataPort", 1111);

    /**
     * The server listens for control messages on this port.
     */
    public static int serverControlPort = Integer.getInteger("sdb.serverControlPort", 2223);

    /**
     * The server listens for alarm (session) codes on this port.
     */
    public static int serverAlarmPort = Integer.getInteger("sdb.serverAlarmPort", 3333);

    /**
     * The client listens for control messages on this port.
     */
    public static int clientControlPort = Integer.getInteger("sdb.clientControlPort", 4445);

    /**
     * The client receives UDP data on this port.
     */
    public static int clientDataPort = Integer.getInteger("sdb.clientDataPort", 5555);

    private Globals() {
    }
}
