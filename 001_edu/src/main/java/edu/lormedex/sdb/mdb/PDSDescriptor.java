package edu.lormedex.sdb.mdb;

import java.nio.ByteOrder;

/**
 * The PhysicalDS row of a physical data source: where its data file is,
 * where the data starts in it, how the fields are laid out (0 by point,
 * 1 by attribute) and the byte order.
 */
class PDSDescriptor {

    String url;
    long fileOffset;
    int fieldLayout;
    ByteOrder endianness = ByteOrder.BIG_ENDIAN;
}
