package edu.lormedex.sdb.common;

/**
 * A BytesOnlyRecordDescriptor views the records of another RecordDescriptor
 * as plain bytes: one byte attribute per byte of the record.
 */
public class BytesOnlyRecordDescriptor extends RecordDescriptor {

    /**
     * @param rd The descriptor whose records are viewed as bytes.
     */
    public BytesOnlyRecordDescriptor(RecordDescriptor rd) {
        super(rd.getName(), createAttrDescriptorArray('b', rd.byteSize()));
    }
}
