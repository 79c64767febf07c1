/*
 * Tests the typed Datum and Values classes. Each test builds small arrays and traces exact results
 * through conversions, null markers, byte layouts and copies. The Datum tests cover numeric
 * narrowing by the typed setters and getters, the null sentinels, concatenating and copying
 * constructors, and big-endian getBytes/setBytes round trips for each storage type. The Values
 * tests cover spawn, reorder, filler getters and setValues, then the mixed-type MixedDatum,
 * MixedValues and RecordDescriptor.createValues.
 */
package edu.lormedex.sdb.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Datum and Values: typed conversions, NULL markers, concatenation, the raw big-endian byte
 * layout, filler getters, spawn/reorder, and the MixedDatum / MixedValues / createValues paths.
 */
class DatumValuesTest {

    @Test
    void floatDatumNullAndConversions() {
        FloatDatum f = new FloatDatum(3);
        assertTrue(f.isNull(0) && f.isNull(2), "new FloatDatum starts NULL (NaN)");
        // A double beyond the float range narrows to positive infinity.
        f.setDouble(0, 1e40);              // beyond float range
        f.setInt(1, 70000);
        f.setFloat(2, -3.9f);
        assertEquals(Float.POSITIVE_INFINITY, f.getFloat(0));
        // 70000 is 0x11170; keeping the low 16 bits gives 0x1170, which is 4464.
        assertEquals(4464, f.getShort(1)); // low 16 bits of 70000
        assertEquals(-3, f.getInt(2));     // truncation toward zero
        // 300.7 truncates to 300, and the low 8 bits of 300 are 300 - 256 = 44.
        assertEquals((byte) 44, new FloatDatum(new float[] {300.7f}).getByte(0));
        f.setNull(1);
        assertTrue(f.isNull(1));
        assertEquals("{Infinity, null, -3.9}", f.toString());
        assertEquals(8, f.getStorageType());
        // Three floats of 4 bytes each take 12 bytes.
        assertEquals(12, f.byteSize());
    }

    @Test
    void intDatumNullAndConversions() {
        IntDatum d = new IntDatum(2);
        assertEquals(2, d.size(), "IntDatum(int) gives the size, not a value");
        assertTrue(d.isNull(0) && d.isNull(1));
        // A new IntDatum entry reads as Integer.MIN_VALUE and counts as null. Any value set
        // afterwards clears the null state.
        assertEquals(Integer.MIN_VALUE, d.getInt(0));
        d.setDouble(0, -3.9);
        assertEquals(-3, d.getInt(0));
        assertFalse(d.isNull(0));
        d.setInt(1, 65537);
        // 65537 is 0x10001, and its low 16 bits are 1.
        assertEquals(1, d.getShort(1));
        assertEquals(65537.0, d.getDouble(1));
        d.setNull(1);
        assertEquals("{-3, null}", d.toString());
        assertEquals(7, d.getStorageType());
        assertEquals(8, d.byteSize());
    }

    @Test
    void concatenatingAndCopyConstructorsAreIndependent() {
        IntDatum a = new IntDatum(new int[] {1, 2});
        IntDatum b = new IntDatum(new int[] {3, 4, 5});
        // The joining constructor copies the parts in order, so {1,2} and {3,4,5} become
        // {1,2,3,4,5}.
        IntDatum ab = new IntDatum(new IntDatum[] {a, b});
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, ab.getInts());
        FloatDatum fab = new FloatDatum(new FloatDatum[] {new FloatDatum(new float[] {1f}),
                new FloatDatum(new float[] {2f, 3f})});
        assertArrayEquals(new float[] {1f, 2f, 3f}, fab.getFloats());
        // With (array, 1, 2), the datum takes the two elements that start at index 1.
        assertArrayEquals(new float[] {2f, 3f}, new FloatDatum(new float[] {9f, 2f, 3f}, 1, 2).getFloats());

        float[] src = {1f, 2f};
        FloatDatum f = new FloatDatum(src);
        src[0] = 7f;
        FloatDatum c = (FloatDatum) f.clone();
        c.setFloat(1, 8f);
        f.getFloats()[0] = 9f;
        // The source array, the clone and the returned array were all changed after construction,
        // yet f still holds {1,2}.
        assertArrayEquals(new float[] {1f, 2f}, f.getFloats(), "array ctor, clone and getFloats copy");
        // Datum-to-Datum conversion goes through the typed getters.
        assertArrayEquals(new int[] {1, 8}, new IntDatum(c).getInts());
    }

    @Test
    void bytesAreBigEndianAndRoundTrip() {
        FloatDatum f = new FloatDatum(new float[] {1.0f, -2.0f});
        // 1.0f is 0x3F800000 and -2.0f is 0xC0000000, each written most significant byte first.
        assertArrayEquals(new byte[] {0x3F, (byte) 0x80, 0, 0, (byte) 0xC0, 0, 0, 0}, f.getBytes());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, new IntDatum(new int[] {0x01020304}).getBytes());
        // The short -2 is 0xFFFE in two's complement.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, new ShortDatum(new short[] {-2}).getBytes());

        Datum[] targets = {new FloatDatum(2), new DoubleDatum(2), new IntDatum(2), new ShortDatum(2), new ByteDatum(2)};
        for (Datum t : targets) {
            // Storage type 2 is the byte type, which gets a ByteDatum source. Every other type
            // gets doubles. In each case -6 is copied into a clone of the target, and the clone's
            // bytes are set back into the target.
            Datum src = t.getStorageType() == 2 ? new ByteDatum(new byte[] {5, -6})
                    : new DoubleDatum(new double[] {5, -6});
            Datum typed = (Datum) t.clone();
            src.copyTo(typed);
            t.setBytes(typed.getBytes());
            assertEquals(t.byteSize(), typed.getBytes().length);
            assertEquals(-6, t.getInt(1), "setBytes(getBytes()) round trip, type " + t.getStorageType());
        }

        // Too few bytes: only the whole attributes covered are set.
        FloatDatum g = new FloatDatum(2);
        // Five bytes hold one whole float and one extra byte. Attribute 0 becomes 1.0f, and
        // attribute 1 stays NaN, which counts as null.
        g.setBytes(new byte[] {0x3F, (byte) 0x80, 0, 0, 1});
        assertEquals(1.0f, g.getFloat(0));
        assertTrue(g.isNull(1));

        // A filler of the right length is written in place; null or a wrong length gives a new array.
        byte[] fill = new byte[8];
        assertSame(fill, f.getBytes(fill));
        assertEquals(8, f.getBytes(new byte[3]).length);
    }

    @Test
    void datumFillerGettersAndCreate() {
        // Datum.create picks the subclass from the descriptor. Three 'f' attributes give a
        // FloatDatum with three attributes.
        Datum d = Datum.create(new RecordDescriptor("fff"));
        assertTrue(d instanceof FloatDatum);
        assertEquals(3, d.getNumAttributes());
        assertTrue(Datum.create(new RecordDescriptor('i', 2)) instanceof IntDatum);

        d.setFloats(new float[] {1f, 2f, 3f});
        // Traced: after {1,2,3}, this call writes element 1 of the given array, 8, into attribute
        // 0, which leaves {8,2,3}.
        d.setFloats(new float[] {9f, 8f}, 1, 1);
        double[] fill = new double[3];
        assertSame(fill, d.getDoubles(fill));
        assertArrayEquals(new double[] {8, 2, 3}, fill);
        assertArrayEquals(new short[] {8, 2, 3}, d.getShorts(null));
        // A filler of the wrong length is not used. The result is a new array of all three
        // attributes.
        assertArrayEquals(new int[] {8, 2, 3}, d.getInts(new int[1]));

        ShortDatum s = new ShortDatum(2);
        s.assign(new short[] {4, 5});        // goes through Datum.setShorts(short[])
        assertArrayEquals(new double[] {4, 5}, s.getDoubles());
    }

    @Test
    void valuesSpawnReorderAndFillers() {
        float[] raw = new float[10];
        for (int i = 0; i < 10; i++) raw[i] = i;
        FloatValues fv = new FloatValues(raw);
        assertSame(raw, fv.getFloats(), "getFloats hands out the live array");
        // spawn(start, stride) = one attribute of interleaved records, up to the end.
        assertArrayEquals(new float[] {1, 4, 7}, fv.spawn(1, 3).getFloats());
        assertArrayEquals(new float[] {9}, fv.spawn(9, 3).getFloats());
        // A start equal to the size gives an empty result, not an exception.
        assertEquals(0, fv.spawn(10, 3).size());
        Values sp = fv.spawn();
        sp.setFloat(0, 42f);
        assertEquals(0f, raw[0], "spawn() copies");

        IntValues iv = new IntValues(new int[] {0, 1, 2, 3, 4, 5});
        // With 2 per record, the entries are split by position: the even positions 0,2,4 first,
        // then the odd ones 1,3,5.
        assertArrayEquals(new int[] {0, 2, 4, 1, 3, 5}, iv.reorder(2).getInts());
        assertArrayEquals(new int[] {2, 6}, new IntValues(new int[] {0, 0, 2, 0, 0, 0, 6, 0}).spawn(2, 4).getInts());
        assertEquals(7, iv.getStorageType());
        // Unlike a new IntDatum, whose entries start null at MIN_VALUE, new IntValues start at 0.
        assertEquals(0, new IntValues(2).getInt(1));
        assertTrue(Float.isNaN(new FloatValues(2).getFloat(1)), "FloatValues start NaN");

        // Filler getters: exact length is filled in place; null or wrong length gives a fresh copy.
        int[] fillI = new int[6];
        assertSame(fillI, iv.getInts(fillI));
        int[] other = iv.getInts(null);
        other[0] = 99;
        assertEquals(0, iv.getInt(0), "the fallback must not hand out the live array");
        assertArrayEquals(new short[] {1, 2}, new DoubleValues(new double[] {1, 2}).getShorts(null));
        // The two-element filler has the wrong length, so all ten values come back in a new array.
        assertArrayEquals(new double[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, fv.getDoubles(new double[2]));

        IntValues target = new IntValues(4);
        // Writing starts at index 2 and stops at the end of the target. 7.9 truncates to 7, 8
        // fits, and 9 is dropped because there is no index 4.
        target.setValues(2, new FloatValues(new float[] {7.9f, 8f, 9f}));
        assertArrayEquals(new int[] {0, 0, 7, 8}, target.getInts());
    }

    @Test
    void mixedDatumAndValuesSlips() {
        MixedDatum a = new MixedDatum(new float[] {1f, 2f});
        MixedDatum b = new MixedDatum(new int[] {7});
        MixedDatum ab = new MixedDatum(new MixedDatum[] {a, b});
        assertEquals(3, ab.size());
        // Two floats and one int take 4 bytes each, so the joined record is 12 bytes.
        assertEquals(12, ab.byteSize());
        assertEquals(2f, ab.getFloat(1));
        assertEquals(7, ab.getInt(2));

        // setBytes copies the whole record, not just size() bytes.
        MixedDatum m = new MixedDatum(2);
        // The eight bytes of two floats fill the record, so attribute 1 reads back as -4.
        m.setBytes(new FloatDatum(new float[] {1.5f, -4f}).getBytes());
        assertEquals(-4f, m.getFloat(1));
        assertArrayEquals(m.getValues().getBytes(), m.getBytes(), "Datum.getBytes gives the packed record");

        // Mixed Values hold entries x record bytes.
        RecordDescriptor rd = new RecordDescriptor("fid");
        // The "fid" record is 4 + 4 + 8 = 16 bytes, so three entries take 48 bytes. Storage type
        // 11 marks these mixed Values.
        assertEquals(3 * 16, rd.createValues(3).size());
        assertEquals(11, rd.createValues(1).getStorageType());
    }
}
