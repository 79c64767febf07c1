package edu.lormedex.sdb.datasource;

import java.util.ArrayList;

/**
 * An ordered collection of DataBlocks that share one record type, filled
 * together by one request (e.g. the blocks of a stencil sent by a remote
 * data server).
 */
public class DataBlockCollection {

    private ArrayList<DataBlock> blocks = new ArrayList<DataBlock>();

    public DataBlockCollection() {
    }

    public DataBlockCollection(DataBlock[] blocks) {
        for (int i = 0; i < blocks.length; i++)
            add(blocks[i]);
    }

    public void add(DataBlock block) {
        blocks.add(block);
    }

    public int size() {
        return blocks.size();
    }

    public DataBlock get(int i) {
        return blocks.get(i);
    }

    /**
     * The storage type code of the blocks' records; -1 for an empty collection.
     */
    public int getStorageType() {
        if (blocks.isEmpty()) return -1;
        return blocks.get(0).getStorageType();
    }
}
