package edu.lormedex.sdb.datasource;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.ByteDatum;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.ShortDatum;
import java.util.Arrays;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Viewer support over the example volumes viewer/rgb.xfdl (9^3, r,g,b = 20x, 20y, 20z+50) and
 * viewer/ct.xfdl (16^3 shorts, hu = 100x + 10y + z - 1000).
 */
@Timeout(60)
class ViewerTest {

    static DataSource open(String file) {
        DataSource ds = DataSource.create("viewer", file);
        ds.activate();
        return ds;
    }

    static IntegerIndexSpaceID id(int... c) {
        return new IntegerIndexSpaceID(c);
    }

    static byte[] texel(TransferFunction tf, Datum d) {
        byte[] b = new byte[4];
        tf.convert(d, b, 0);
        return b;
    }

    /**
     * Reads the slice of ds through plane (a, b, c, d) and checks every filled texel (alpha 255;
     * the inside colour has alpha 0) against the voxel the plane crosses at that (x, y).
     * @return the number of filled texels
     */
    static int checkSlice(DataSource ds, double a, double b, double c, double d) {
        Slice slice = new Slice(new byte[] {9, 9, 9, 9}, new byte[] {0, 0, 0, 0},
                new Volume(ds.getBounds()), new Plane(a, b, c, d), ds);
        slice.setVertical(new Vector3d(0, 1, 0));
        slice.init();
        slice.read();
        return checkTexture(ds, slice);
    }

    /** Checks the texture the slice last read against the voxels of ds its plane crosses. */
    static int checkTexture(DataSource ds, Slice slice) {
        assertEquals(2, slice.getMaxProjectionAxis());
        Plane p = slice.getPlane();
        double a = p.get(0), b = p.get(1), c = p.get(2), d = p.get(3);
        TransferFunction tf = TransferFunction.createDefault(ds);
        int[][] bounds = slice.getBounds();
        int[] dims = slice.getTextureDimensions();
        byte[] tex = slice.getTextureData();
        int top = ds.getBounds().getUpper(2);
        int filled = 0;
        for (int y = bounds[1][0]; y <= bounds[1][1]; y++) {
            for (int x = bounds[0][0]; x <= bounds[0][1]; x++) {
                int i = ((y - bounds[1][0]) * dims[0] + (x - bounds[0][0])) * 4;
                if (tex[i + 3] != -1) continue;
                byte[] got = Arrays.copyOfRange(tex, i, i + 4);
                double z = -(a * x + b * y + d) / c;
                boolean match = false;
                for (int zi = (int) Math.floor(z); zi <= Math.floor(z) + 1; zi++)
                    match |= zi >= 0 && zi <= top && Arrays.equals(texel(tf, ds.datum(id(x, y, zi))), got);
                assertTrue(match, "texel (" + x + "," + y + ") " + Arrays.toString(got) + " plane z " + z);
                filled++;
            }
        }
        return filled;
    }

    /**
     * Slices through both volumes give the transfer function's colours of the voxels
     * the plane crosses; a plane z = 4 covers the whole 9x9 face, scan line by scan line.
     */
    @Test
    void sliceTexturesMatchTheVolumes() {
        DataSource rgb = open("viewer/rgb.xfdl");
        assertEquals(TransferFunction.Type.RGB, TransferFunction.createDefault(rgb).getType());
        assertEquals(81, checkSlice(rgb, 0, 0, 1, -4));
        assertTrue(checkSlice(rgb, 0.3, -0.2, 1, -4) > 50);
        // the 16x16 texture of the 9x9 face: texels past the face hold the outside colour
        Slice face = new Slice(new byte[] {9, 9, 9, 9}, new byte[] {0, 0, 0, 0},
                new Volume(rgb.getBounds()), new Plane(0, 0, 1, -4), rgb);
        face.setVertical(new Vector3d(0, 1, 0));
        face.init();
        face.read();
        byte[] tex = face.getTextureData();
        assertArrayEquals(new byte[] {9, 9, 9, 9}, Arrays.copyOfRange(tex, 9 * 4, 9 * 4 + 4), "x = 9");
        assertArrayEquals(new byte[] {9, 9, 9, 9}, Arrays.copyOfRange(tex, 9 * 16 * 4, 9 * 16 * 4 + 4), "y = 9");
        DataSource ct = open("viewer/ct.xfdl");
        assertEquals(TransferFunction.Type.CT, TransferFunction.createDefault(ct).getType());
        assertTrue(checkSlice(ct, -0.25, 0.4, 1, -8) > 150);
    }

    /** A SliceIterator walks its planes through the cache CacheMaker makes for it. */
    @Test
    void sliceIteratorReadsThroughCacheMakersCache() {
        DataSource ct = open("viewer/ct.xfdl");
        Plane plane = new Plane(0.2, 0.3, 1, 0);
        plane.normalize();
        SliceIterator it = new SliceIterator(new byte[] {9, 9, 9, 9}, new byte[] {0, 0, 0, 0},
                new Volume(ct.getBounds()), plane, open("viewer/ct.xfdl"));
        it.setVertical(new Vector3d(0, 1, 0));
        DataSource cache = CacheMaker.createCacheDS(it, new int[] {4, 4, 4}, 0, false);
        assertTrue(cache instanceof MultiBlockCacheDataSource);
        assertSame(cache, it.getDataSource());
        int planes = 0, filled = 0;
        for (it.init(); it.valid(); it.next(), planes++)
            filled += checkTexture(ct, it);
        assertTrue(planes > 10 && filled > 10 * planes, "planes " + planes + " texels " + filled);
    }

    /**
     * RayCastingIterator casts 8x8 rays through the CT volume with each RayIterator kind;
     * scan-converted rays hold the colour of each voxel they cross, stepped rays hold blocks whose
     * trilinear interpolation gives the (linear) volume's value at the sample point.
     */
    @Test
    void rayCastingWalksEachRayKind() {
        DataSource ct = open("viewer/ct.xfdl");
        TransferFunction tf = TransferFunction.createDefault(ct);
        Matrix4d rot = new Matrix4d();
        rot.setIdentity();
        for (IndexSpaceID blockSize : new IndexSpaceID[] {null, id(2, 2, 2)}) {
            RayCastingIterator rays = new RayCastingIterator(ct, new Vector3d(0.2, 0.1, 1), rot,
                    new Point3d(7.5, 7.5, 7.5), 8, 8, 10);
            rays.setBlockSize(blockSize);
            int count = 0, samples = 0;
            for (rays.init(); rays.valid(); rays.next(), count++) {
                RayIterator ray = rays.getCurrentRay();
                assertEquals(blockSize == null ? RayIteratorScanConversionFloat.class : RayIteratorStep.class, ray.getClass());
                ray.init();
                do {
                    Point3d p = ray.getCurrentPoint();
                    if (blockSize == null) {
                        int i = ray.getCurrentElementIndex() * 4;
                        assertArrayEquals(texel(tf, ct.datum(id((int) p.x, (int) p.y, (int) p.z))),
                                Arrays.copyOfRange(ray.getElementsData(), i, i + 4), "voxel " + p);
                    } else {
                        Datum d = tf.createDatum();
                        tf.trilinearInterpolation((TransferFunction.Block) ray.getCurrentElement(), d, id(0, 0, 0));
                        assertEquals(100 * p.x + 10 * p.y + p.z - 1000, d.getShort(0), 0.51, "sample " + p);
                    }
                    samples++;
                } while (ray.next());
            }
            assertEquals(64, count);
            assertTrue(samples >= 64 * 9, "samples " + samples);
        }
        // The integer kind, made directly: a diagonal from (2,3,4) to (9,10,11) crosses 8 voxels.
        RayIterator ray = RayIterator.create(ct, new Point3i(2, 3, 4), new Point3i(9, 10, 11));
        ray.init();
        int n = 0;
        do {
            Point3d p = ray.getCurrentPoint();
            assertEquals(p.x + 1, p.y);
            int i = ray.getCurrentElementIndex() * 4;
            assertArrayEquals(texel(tf, ct.datum(id((int) p.x, (int) p.y, (int) p.z))),
                    Arrays.copyOfRange(ray.getElementsData(), i, i + 4));
            n++;
        } while (ray.next());
        assertEquals(8, n);
        // Off-grid starts: each voxel a float ray visits lies within one voxel of its line.
        double[][] lines = {{2.0000001, 2, 2, 6.5, 3, 2}, {0.5, 7.9, 2, 10.5, 4.2, 5.5}};
        for (double[] l : lines) {
            ray = RayIterator.create(ct, new Point3d(l[0], l[1], l[2]), new Point3d(l[3], l[4], l[5]));
            ray.init();
            do {
                Point3d p = ray.getCurrentPoint();
                double t = (p.x - l[0]) / (l[3] - l[0]);
                assertEquals(l[1] + t * (l[4] - l[1]), p.y, 1, "y at " + p);
                assertEquals(l[2] + t * (l[5] - l[2]), p.z, 1, "z at " + p);
            } while (ray.next());
        }
        // the rotation that RayCastingIterator takes to a direction that is not a unit vector
        SliceUtil.calculateRotation(new Vector3d(0, 0, 1), new Vector3d(0, 2, 1), rot);
        Vector3d z = new Vector3d(0, 0, 1);
        rot.transform(z);
        assertTrue(z.epsilonEquals(new Vector3d(0, 2 / Math.sqrt(5), 1 / Math.sqrt(5)), 1e-9), "z turned to " + z);
    }

    /** Colour mapping of the transfer functions, and the CT feature thresholds. */
    @Test
    void transferFunctionsMapColours() {
        TransferFunctionCT ct = new TransferFunctionCT();
        int[][] greys = {{-2000, 0}, {-1000, 0}, {1000, 127}, {3000, 255}, {5000, 255}};
        for (int[] g : greys)
            assertArrayEquals(new byte[] {(byte) g[1], (byte) g[1], (byte) g[1], -1},
                    texel(ct, new ShortDatum(new short[] {(short) g[0]})), "hu " + g[0]);
        byte[] two = new byte[8];
        ct.convert(new ShortDatum(new short[] {-1000, 3000}).getValues(), two);
        assertArrayEquals(new byte[] {0, 0, 0, -1, -1, -1, -1, -1}, two);
        assertTrue(ct.isFirstBigger(two, 4, two, 0));

        TransferFunctionRGB rgb = new TransferFunctionRGB();
        byte[] t = texel(rgb, new ByteDatum(new byte[] {(byte) 200, 10, 0}));
        assertArrayEquals(new byte[] {(byte) 200, 10, 0, -1}, t);
        byte[] u = texel(rgb, new ByteDatum(new byte[] {100, 100, 0}));
        assertTrue(rgb.isFirstBigger(t, 0, u, 0));
        // halfway between red 120 and 140 (a negative byte), green 0, blue 50
        DataSource colours = open("viewer/rgb.xfdl");
        Datum mid = rgb.createDatum();
        rgb.trilinearInterpolation(new TransferFunction.Block(colours.subblock(new ISBounds(id(6, 0, 0), id(7, 1, 1))),
                0.5, 0, 0), mid, id(0, 0, 0));
        assertArrayEquals(new byte[] {(byte) 130, 0, 50, -1}, texel(rgb, mid));

        DataSource vol = open("viewer/ct.xfdl");
        DataBlock in = vol.subblock(vol.getBounds());
        DataBlock out = vol.subblock(vol.getBounds());
        Object[][] cases = {                  // voxel, feature, kept?
            {id(1, 2, 3), TransferFunction.Feature.SKIN, false},      // -877: air
            {id(6, 0, 0), TransferFunction.Feature.SKIN, true},       // -400
            {id(6, 0, 0), TransferFunction.Feature.BONE, false},
            {id(14, 0, 0), TransferFunction.Feature.SKIN, false},     // 400
            {id(14, 0, 0), TransferFunction.Feature.BONE, true},
            {id(14, 0, 0), TransferFunction.Feature.SKIN_BONE, true},
        };
        for (Object[] c : cases) {
            IndexSpaceID p = (IndexSpaceID) c[0];
            ct.classifyVoxel(in, p, out, p, (TransferFunction.Feature) c[1]);
            assertEquals((Boolean) c[2] ? in.datum(p).getShort(0) : -1000, out.datum(p).getShort(0), p + " " + c[1]);
        }
    }
}
