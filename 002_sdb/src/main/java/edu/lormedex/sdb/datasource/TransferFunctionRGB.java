package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.ByteDatum;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.Values;

import javax.vecmath.Vector3d;

/**
 * Transfer function for colour volumes: records of three byte fields, red, green and blue. A
 * voxel becomes an opaque RGBA texel with its own colour.
 */
public class TransferFunctionRGB extends TransferFunction {

    /** Number of fields of a record. */
    static final int FIELDS = 3;

    public TransferFunctionRGB() {
    }

    /** Writes the RGBA texel of d at v[offset..offset+3]; alpha is 255. */
    public void convert(Datum d, byte[] v, int offset) {
        for (int i = 0; i < FIELDS; i++)
            v[offset + i] = d.getByte(i);
        v[offset + FIELDS] = (byte) 0xFF;
    }

    /** Converts point ordered records in src into consecutive RGBA texels in dest. */
    public void convert(Values src, byte[] dest) {
        int records = src.size() / FIELDS;
        for (int r = 0; r < records; r++) {
            for (int i = 0; i < FIELDS; i++)
                dest[4 * r + i] = src.getByte(FIELDS * r + i);
            dest[4 * r + FIELDS] = (byte) 0xFF;
        }
    }

    /** Compares the brightness (sum of the unsigned colour bytes) of two texels. */
    public boolean isFirstBigger(byte[] v1, int offset1, byte[] v2, int offset2) {
        int b1 = 0, b2 = 0;
        for (int i = 0; i < FIELDS; i++) {
            b1 += v1[offset1 + i] & 0xFF;
            b2 += v2[offset2 + i] & 0xFF;
        }
        return b1 > b2;
    }

    public Datum createDatum() {
        return new ByteDatum(FIELDS);
    }

    /** Each colour field is interpolated on its own around origin, rounded to a byte. */
    public void trilinearInterpolation(TransferFunction.Block block, Datum d, IndexSpaceID origin) {
        // Colour bytes are 0..255, so the corners are read unsigned.
        TransferFunction.Block colours = new TransferFunction.Block(block.getData(), block.getRatioX(),
                block.getRatioY(), block.getRatioZ()) {
            public double getDouble(IndexSpaceID isid, int attr) {
                return (int) super.getDouble(isid, attr) & 0xFF;
            }
        };
        for (int i = 0; i < FIELDS; i++)
            d.setByte(i, (byte) Math.round(trilinearInterpolation(colours, origin, i)));
    }

    public Type getType() {
        return Type.RGB;
    }

    /** A colour volume has no tissue densities: every feature keeps the voxel's colour. */
    public void classifyVoxel(DataBlock in, IndexSpaceID isid, DataBlock out, IndexSpaceID outtid, Feature feature) {
        out.setDatum(outtid, in.datum(isid));
    }

    /** Each colour field is scaled by the shading computed from its own gradient. */
    public void shadeVoxel(DataBlock src, IndexSpaceID srcId, DataBlock dest, IndexSpaceID destId,
                           Vector3d L, Vector3d H, double distFromPicturePlane) {
        Datum d = src.datum(srcId);
        for (int i = 0; i < FIELDS; i++) {
            double shade = shadeVoxel(src, srcId, i, L, H, distFromPicturePlane);
            d.setByte(i, (byte) Math.round((d.getByte(i) & 0xFF) * shade));
        }
        dest.setDatum(destId, d);
    }
}
