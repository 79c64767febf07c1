/*
 * Maps a data source's voxel values to rendering inputs. Subclasses convert values to color bytes,
 * interpolate, classify and shade single voxels, and this base class runs the per-voxel loops over
 * a bounds region. createDefault reads the source's record storage types to pick the RGB or CT
 * subclass. The static helpers trilinearInterpolation and gradient step a caller's IndexSpaceID to
 * neighbouring samples and put it back before returning, and shadeVoxel turns the gradient into a
 * clamped light intensity that subclasses can use from their own per-voxel methods.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.Values;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Vector3d;

/**
 * A TransferFunction supplies functionality that is specific to a particular data source's data values.
 * For example, it supplies a convert method that converts a Datum having the TransferFunction's range
 * into a color Values byte array, for subsequent rendering into a screen-space image.
 */
public abstract class TransferFunction {

    public enum Feature {
        SKIN,
        BONE,
        SKIN_BONE
    }

    public enum Type {
        INVALID,
        RGB,
        CT
    }

    public abstract void convert(Datum d, byte[] v, int offset);
    public abstract void convert(Values src, byte[] dest);

    public abstract boolean isFirstBigger(byte v1[], int offset1, byte v2[], int offset2);
    public abstract Datum createDatum();
    public abstract void trilinearInterpolation(TransferFunction.Block block, Datum d, IndexSpaceID origin);
    public abstract Type getType();
    public abstract void classifyVoxel(DataBlock in, IndexSpaceID isid, DataBlock out, IndexSpaceID outtid, Feature feature);
    public abstract void shadeVoxel(DataBlock src, IndexSpaceID srcId, DataBlock dest, IndexSpaceID destId, Vector3d L, Vector3d H, double distFromPicturePlane);
      
    /**
     * Walks srcBounds, passing the iterator itself as the source index and its relativeLocation as
     * the destination index, so src and dest can use different coordinate frames; classifyVoxels
     * follows the same pattern.
     */
    public void shadeVoxels(DataBlock src, ISBounds srcBounds, DataBlock dest, Vector3d L, Vector3d H, double distFromPicturePlane) {
    	ISIterator it = new ISIterator(srcBounds);
    	for (it.init(); it.valid(); it.next()) {
    		IndexSpaceID destId = it.relativeLocation();
    		shadeVoxel(src, it, dest, destId, L, H, distFromPicturePlane);
    	}
    }

    public void classifyVoxels(DataBlock src, ISBounds srcBounds, DataBlock dest, Feature feature) {
        ISIterator it = new ISIterator(srcBounds);
        for (it.init(); it.valid(); it.next()) {
            IndexSpaceID destId = it.relativeLocation();
            classifyVoxel(src, it, dest, destId, feature);
        }
    }

    /**
     * Returns null when the storage types match neither the RGB nor the CT pattern, so callers
     * must check the result.
     */
    public static TransferFunction createDefault(DataSource dataSource) {
        Type dataSourceType = TransferFunction.type(dataSource);
        if (dataSourceType == Type.RGB) return new TransferFunctionRGB();
        if (dataSourceType == Type.CT)  return new TransferFunctionCT();
        return null;
    }

    /**
     * Pairs a DataBlock with fractional offsets along x, y and z that serve as interpolation
     * weights. All three start at 0, which makes trilinearInterpolation return just the
     * lower-corner sample.
     */
    public static class Block {
      private DataBlock data;
      private double ratioX = 0, ratioY = 0, ratioZ = 0;

      public Block() {
      }

      public Block(DataBlock data, double ratioX, double ratioY, double ratioZ) {
          this.data = data;
          this.ratioX = ratioX;
          this.ratioY = ratioY;
          this.ratioZ = ratioZ;
      }

      public double getDouble(IndexSpaceID isid, int attr) {
        double val = data.getDouble(isid, attr);
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, " "+val);
        return val;
      }

      public void setRatios(double x, double y, double z) {
        ratioX = x;
        ratioY = y;
        ratioZ = z;
      }

      public void setRatioX(double ratioX) {
        this.ratioX = ratioX;
      }

      public void setRatioY(double ratioY) {
        this.ratioY = ratioY;
      }

      public void setRatioZ(double ratioZ) {
        this.ratioZ = ratioZ;
      }

      public double getRatioX() {
        return ratioX;
      }

      public double getRatioY() {
        return ratioY;
      }

      public double getRatioZ() {
        return ratioZ;
      }

      public DataBlock getData() {
        return data;
      }

      public void setData(DataBlock data) {
        this.data = data;
      }
    }

    /**
     * Ambient ka plus diffuse kd*|N·L| and specular ks*|N·H|^n, both scaled by the depth term k1 +
     * k2*d, capped at 1. The absolute dot products light front and back faces alike. Example: with
     * unit N equal to L and H, and d = 0, the result is 0.1 + 0.1*(0.45 + 0.5) = 0.195.
     */
    protected static double shadeVoxel(DataBlock src, IndexSpaceID srcId, int attr, Vector3d L, Vector3d H, double d) {
      double cp = 1;
      double ka = 0.1d;
      double kd = 0.45d;
      double ks = 0.5d;
      double n = 0x1B;
      double k1 = 0.1d;
      double k2 = 0.003515625d;

      Vector3d zero = new Vector3d(0.0, 0.0, 0.0);
      Vector3d N = gradient(src, srcId, attr);

      double color;
      // A near-zero gradient has no direction that can be normalized, so the voxel gets the
      // ambient term alone.
      if ( N.epsilonEquals(zero, 1.0E-6d) ) {
        color = ka;
      } else {
        N.normalize();
        color = ka + cp * (k1 + k2 * d) * ( kd * Math.abs(N.dot(L)) + ks * Math.pow(Math.abs(N.dot(H)), n));
        color = color<=1 ? color : 1;
      }
      return color;
    }

    /**
     * Three fields all of storage type 2 give RGB, and a single field of storage type 5 gives CT.
     * Any other layout is INVALID.
     */
    private static Type type(DataSource dataSource) {
        RecordDescriptor recordDescriptor = dataSource.getRecordDescriptor();
        int storageTypes[] = recordDescriptor.getStorageTypes();
        if (storageTypes.length == 3
                &&  storageTypes[0] == 2
                &&  storageTypes[1] == 2
                &&  storageTypes[2] == 2) {
            return Type.RGB;
        } else if (storageTypes.length == 1
                &&  storageTypes[0] == 5) {
            return Type.CT;
        } else {
            return Type.INVALID;
        }
    }
    
    /**
     * Central difference on each axis: half the sample at +1 minus half the sample at -1, so
     * neighbours 8 and 4 give 2. id moves +1, -2, +1 on each axis and ends where it started, but
     * both neighbours must be readable from block.
     */
    protected static Vector3d gradient(DataBlock block, IndexSpaceID id, int attr) {
      double[] g = new double[3];
      for (int i=0; i<3; i++) {
        id.add(i, 1);
        g[i] = block.getDouble(id, attr) / 2.0d;
        id.subtract(i, 2);
        g[i] -= block.getDouble(id, attr) / 2.0d;
        id.add(i, 1);
      }
      
      return new Vector3d(g);
    }
    
  /**
   * Blends the eight corners of the cell whose lower corner is lower. It blends along x at the
   * four (y,z) corners, visited in the order (y,z), (y+1,z), (y+1,z+1), (y,z+1), then along y,
   * then along z. Example: ratioX 0.25 with x-neighbours 10 and 20 gives 10*0.75 + 20*0.25 = 12.5.
   * lower ends back at its starting position.
   */
  public static double trilinearInterpolation(Block block, IndexSpaceID lower,
      int attr) {
    if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "trilinear: ");
    double tyz = block.getDouble(lower, attr) * (1 - block.ratioX);
    lower.add(0, 1);
    tyz += block.getDouble(lower, attr) * block.ratioX;
    lower.subtract(0, 1);
    lower.add(1, 1);

    double ty1z = block.getDouble(lower, attr) * (1 - block.ratioX);
    lower.add(0, 1);
    ty1z += block.getDouble(lower, attr) * block.ratioX;
    lower.subtract(0, 1);
    lower.add(2, 1);

    double ty1z1 = block.getDouble(lower, attr) * (1 - block.ratioX);
    lower.add(0, 1);
    ty1z1 += block.getDouble(lower, attr) * block.ratioX;
    lower.subtract(0, 1);
    lower.subtract(1, 1);

    double tyz1 = block.getDouble(lower, attr) * (1 - block.ratioX);
    lower.add(0, 1);
    tyz1 += block.getDouble(lower, attr) * block.ratioX;
    lower.subtract(0, 1);
    lower.subtract(2, 1);

    double tz = tyz * (1 - block.ratioY) + ty1z * block.ratioY;
    double tz1 = tyz1 * (1 - block.ratioY) + ty1z1 * block.ratioY;
    double val = tz * (1 - block.ratioZ) + tz1 * block.ratioZ;
    if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, " -> " + val);
    return val;

  }
  
  /**
   * Shared by Block.getDouble and trilinearInterpolation; sample values are formatted only when
   * FINE logging is enabled.
   */
  static Logger logger = Logger.getLogger(TransferFunction.class.getName());
}
