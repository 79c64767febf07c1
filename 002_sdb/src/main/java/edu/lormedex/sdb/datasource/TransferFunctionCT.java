package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.ShortDatum;
import edu.lormedex.sdb.common.Values;

import javax.vecmath.Vector3d;

/**
 * Transfer function for CT volumes: records of one short field in Hounsfield units. A voxel
 * becomes an opaque grey texel, the window MIN_HU..MAX_HU spread over 0..255. Classification
 * keeps skin (SKIN_HU up to BONE_HU) or bone (BONE_HU and above) and sets the rest to air.
 */
public class TransferFunctionCT extends TransferFunction {

    /** Lower end of the grey window: air. */
    public static final int MIN_HU = -1000;
    /** Upper end of the grey window: dense bone. */
    public static final int MAX_HU = 3000;
    /** Lowest density counted as skin and soft tissue. */
    public static final int SKIN_HU = -500;
    /** Lowest density counted as bone. */
    public static final int BONE_HU = 400;

    public TransferFunctionCT() {
    }

    /** The grey level of a Hounsfield value, clamped to 0..255. */
    static int grey(int hu) {
        if (hu <= MIN_HU) return 0;
        if (hu >= MAX_HU) return 255;
        return (hu - MIN_HU) * 255 / (MAX_HU - MIN_HU);
    }

    /** Writes the RGBA texel of d at v[offset..offset+3]: grey, grey, grey, 255. */
    public void convert(Datum d, byte[] v, int offset) {
        byte g = (byte) grey(d.getShort(0));
        v[offset] = g;
        v[offset + 1] = g;
        v[offset + 2] = g;
        v[offset + 3] = (byte) 0xFF;
    }

    /** Converts the values in src into consecutive RGBA texels in dest. */
    public void convert(Values src, byte[] dest) {
        for (int r = 0, n = src.size(); r < n; r++) {
            byte g = (byte) grey(src.getShort(r));
            dest[4 * r] = g;
            dest[4 * r + 1] = g;
            dest[4 * r + 2] = g;
            dest[4 * r + 3] = (byte) 0xFF;
        }
    }

    /** Compares the grey levels of two texels. */
    public boolean isFirstBigger(byte[] v1, int offset1, byte[] v2, int offset2) {
        return (v1[offset1] & 0xFF) > (v2[offset2] & 0xFF);
    }

    public Datum createDatum() {
        return new ShortDatum(1);
    }

    public void trilinearInterpolation(TransferFunction.Block block, Datum d, IndexSpaceID origin) {
        d.setShort(0, (short) Math.round(trilinearInterpolation(block, origin, 0)));
    }

    public Type getType() {
        return Type.CT;
    }

    /** Copies the voxel if its density belongs to the feature, else writes air (MIN_HU). */
    public void classifyVoxel(DataBlock in, IndexSpaceID isid, DataBlock out, IndexSpaceID outtid, Feature feature) {
        Datum d = in.datum(isid);
        int hu = d.getShort(0);
        boolean keep;
        switch (feature) {
            case SKIN:
                keep = hu >= SKIN_HU && hu < BONE_HU;
                break;
            case BONE:
                keep = hu >= BONE_HU;
                break;
            default:
                keep = hu >= SKIN_HU;
                break;
        }
        if (!keep) d.setShort(0, (short) MIN_HU);
        out.setDatum(outtid, d);
    }

    /** The density above air is scaled by the shading computed from the density gradient. */
    public void shadeVoxel(DataBlock src, IndexSpaceID srcId, DataBlock dest, IndexSpaceID destId,
                           Vector3d L, Vector3d H, double distFromPicturePlane) {
        Datum d = src.datum(srcId);
        double shade = shadeVoxel(src, srcId, 0, L, H, distFromPicturePlane);
        d.setShort(0, (short) Math.round(MIN_HU + (d.getShort(0) - MIN_HU) * shade));
        dest.setDatum(destId, d);
    }
}
