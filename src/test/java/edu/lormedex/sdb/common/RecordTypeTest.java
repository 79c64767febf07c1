/*
 * Tests the record type system: storage type codes, the layout of record descriptors, user, ranged
 * and record types in a TypeTable, field ID mapping, and reading types from an XML type file.
 * Several tests run a class's self-check main and match pieces of the captured standard output.
 * The others build descriptors and tables directly and check byte offsets, sizes, equality, and
 * the codes that insert returns.
 */
package edu.lormedex.sdb.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.lormedex.sdb.datasource.XTDLReader;

class RecordTypeTest {

    /**
     * Lets the test pass a main call as a lambda that may throw checked exceptions, which a
     * Runnable cannot.
     */
    interface Main { void run() throws Exception; }

    /** Runs a main and returns what it printed on standard output. */
    private static String out(Main m) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            m.run();
        } finally {
            // Restored in finally, so a main that throws does not leave System.out pointing at the
            // buffer.
            System.setOut(old);
        }
        // Carriage returns are removed, so the expected strings, which use only \n, also match
        // output with CRLF line endings.
        return buf.toString().replace("\r", "");
    }

    @Test
    void storageTypeMainListsTypeCodes() throws Exception {
        String s = out(() -> StorageType.main(new String[0]));
        assertTrue(s.contains("The type code for boolean is 1\n"), s);
        assertTrue(s.contains("The type code for unsigned short is 6\n"), s);
        assertTrue(s.contains("The type code for long is 10\n"), s);
    }

    @Test
    void recordDescriptorMainDefaultTests() throws Exception {
        String s = out(() -> RecordDescriptor.main(new String[0]));
        assertTrue(s.contains("( \"rd5\", \"difs\" ):<< rd5: record {double , int , float , short } >>"), s);
        assertTrue(s.contains("rd5.project( rs[3,1,2] ):<< : record {short , int , float } >>"), s);
        assertTrue(s.contains("project( fidm ):<< : record {short , int , float } >>"), s);
        assertTrue(s.contains("---Got IntDatum-----\n---Got ShortDatum-----\n---Got FloatDatum-----\n"
                              + "---Got MixedDatum-----"), s);
        assertTrue(s.contains("MixedDatum.toString(): {0, 0, 0, 0, 0, 1, 64, 0, 0, 0, 0, 0, 0, 0}"), s);
        assertTrue(s.contains("MixedDatum: < 0,  1,  2.0 >"), s);
        // The default run must pass its own checks, which report a failure with "*** Error".
        assertFalse(s.contains("*** Error"), s);
    }

    @Test
    void recordDescriptorMainUserTypes() throws Exception {
        String s = out(() -> RecordDescriptor.main(new String[] {"t"}));
        assertTrue(s.startsWith("testUserTypes: qnum, pnum: 12 13\n"
                                + "<< : record {Probability chances, Quality rating} >>\n"
                                + "number=1 type=9\nnumber=1 type=7\n"), s);
        assertTrue(s.endsWith("number=2 type=9\nnumber=3 type=7\nnumber=1 type=2\n"), s);
    }

    @Test
    void typeTableMainCodesAndNestedRecord() throws Exception {
        String s = out(() -> TypeTable.main(new String[0]));
        assertTrue(s.startsWith("typeCode 12 corresponds to:<< Probability: float [0.0, 1.0] >>\n"
                                + "typeCode 13 corresponds to:<< Luminosity: int [1.0, 10.0] >>\n"), s);
        assertTrue(s.contains("After inserting a duplicate type, typeCode 13 corresponds to:"
                              + "<< Luminosity: int [1.0, 10.0] >>"), s);
        assertFalse(s.contains("Properly thrown"), s);      // the conflict is a recoverable error
        assertTrue(s.contains("\t15\t\t\t<< foo: record {int x, float y, definedRecord z} >>\n"), s);
    }

    @Test
    void fieldIDMapperMainSortsByComponent() throws Exception {
        String s = out(() -> FieldIDMapper.main(new String[0]));
        assertTrue(s.contains(" Component :[ 0 1 2 3 4 5]\n Composite :[ 5 0 1 2 3 4]"), s);
    }

    @Test
    void recordLayoutAndByteSizes() {
        RecordDescriptor rd = new RecordDescriptor("mixed", "dfsbx");   // 'x' is skipped
        // Offsets are running sums of the sizes double 8, float 4, short 2 and byte 1: 0, 8, 12,
        // 14, which gives 15 bytes in all.
        assertArrayEquals(new int[] {0, 8, 12, 14}, rd.byteOffsets());
        assertArrayEquals(new int[] {8, 4, 2, 1}, rd.attributeByteSizes());
        assertEquals(15, rd.byteSize());
        assertEquals(8, rd.getMaxAttributeByteSize());
        assertEquals(StorageType.Record, rd.getStorageType());
        // A mixed record's Values count bytes: 10 × 15 = 150. An all-float record counts elements
        // instead: 10 × 3 = 30.
        assertEquals(150, rd.createValues(10).size());                 // bytes of 10 records
        assertEquals(30, new RecordDescriptor("fff").createValues(10).size());

        // The same 15-byte layout, seen as 15 single-byte attributes.
        RecordDescriptor bytes = new BytesOnlyRecordDescriptor(rd);
        assertEquals(15, bytes.size());
        assertEquals(15, bytes.byteSize());
        assertEquals(StorageType.Byte, bytes.getStorageType());

        TypeTable tt = new TypeTable();
        tt.insert(new RecordDescriptor("pair", "if"));
        tt.insert(new RangedType("Prob", StorageType.Double, 0, 1));
        RecordDescriptor outer = new RecordDescriptor(tt, new AttributeDescriptor[] {
            new AttributeDescriptor(tt, "pair", "p"), new AttributeDescriptor(tt, "Prob", "q"),
            new AttributeDescriptor(tt, "short", "s") });
        // The nested "if" record takes 8 bytes at 0, the double-based Prob 8 bytes at 8, and the
        // short 2 bytes at 16, for a total of 18.
        assertArrayEquals(new int[] {0, 8, 16}, outer.byteOffsets());
        assertEquals(18, outer.byteSize());
        // A nested record reports the Record storage type, and a ranged type reports its
        // underlying storage type.
        assertArrayEquals(new int[] {StorageType.Record, StorageType.Double, StorageType.Short},
                          outer.getStorageTypes());
        assertArrayEquals(new String[] {"pair", "Prob", "short"}, outer.getFieldTypes());
        assertTrue(outer.isUserType(0) && outer.isUserType(1) && !outer.isUserType(2));
        assertEquals(new AttributeDescriptor(8, "x"), new AttributeDescriptor("float", "x"));
        assertNotEquals(new AttributeDescriptor(8, "x"), new AttributeDescriptor(8, "y"));
        // A user type is not equal to the plain storage code it is built on, even with the same
        // field name.
        assertNotEquals(new AttributeDescriptor(tt, "Prob", "q"), new AttributeDescriptor(9, "q"));
    }

    @Test
    void typeTableInsertConflictsAndStructuralEquality() {
        TypeTable tt = new TypeTable(2);
        assertEquals(12, tt.insert(new RangedType("P", 8, 0, 1)));
        // Bounds 0 and 0.0 compare equal as numbers, so this is the same definition, and insert
        // returns the existing code rather than a new one.
        assertEquals(12, tt.insert(new RangedType("P", 8, 0.0, 1.0)));
        // The same name with a different storage type, range or kind of type is refused with
        // invalidTypeCode, and the first definition stays.
        assertEquals(TypeTable.invalidTypeCode, tt.insert(new RangedType("P", 9, 0, 1)));
        assertEquals(TypeTable.invalidTypeCode, tt.insert(new RangedType("P", 8, 0, 2)));
        assertEquals(TypeTable.invalidTypeCode, tt.insert(new UserType("P", 8)));
        assertEquals(13, tt.insert(new UserType("U", 7)));
        assertEquals(13, tt.insert(new UserType("U", 7)));
        assertEquals(TypeTable.invalidTypeCode, tt.insert(new RangedType("U", 7, 0, 1)));
        assertEquals(14, tt.insert(new RecordDescriptor("R", "if")));
        assertEquals(14, tt.insert(new RecordDescriptor("R", "if")));
        // Equal fields in another order count as a different record, so the name conflicts.
        assertEquals(TypeTable.invalidTypeCode, tt.insert(new RecordDescriptor("R", "fi")));
        assertEquals(TypeTable.invalidTypeCode, tt.insert(new UserType("R", 11)));
        assertEquals(TypeTable.invalidTypeCode, tt.insert(new RecordDescriptor("P", "f")));
        // Only three distinct user types were accepted, so the refused and repeated inserts added
        // no entries.
        assertEquals(14, tt.size());
        assertEquals("<< U: int >>", tt.get(13).toString());
    }

    @Test
    void typeDescriptionFileBuildsUserTypes(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("types.xtdl");
        Files.writeString(f, "<?xml version=\"1.0\"?>\n<TypeDescriptor>\n"
            + " <Type typeName=\"Kelvin\" storageType=\"float\"/>\n"
            + " <Type typeName=\"Prob\" storageType=\"double\"><Range lower=\"0\" upper=\"1\" exception=\"-1\"/></Type>\n"
            + " <Type typeName=\"Depth\" storageType=\"int\"><Range lower=\"0\"/></Type>\n"
            + " <Type typeName=\"Sample\" storageType=\"record\">\n"
            + "  <Field fieldName=\"t\" fieldType=\"float\"/><Field fieldName=\"n\" fieldType=\"short\"/>\n"
            + " </Type>\n</TypeDescriptor>\n");
        // Types are numbered in file order from 12: Kelvin 12, Prob 13, then Depth and Sample.
        TypeTable tt = new XTDLReader(f.toString()).getTypes();
        // A Type with no Range element becomes a plain UserType.
        assertEquals(new UserType("Kelvin", 8), tt.get(12));
        assertEquals(new RangedType("Prob", 9, 0, 1), tt.get(13));
        // A Range with only a lower bound leaves the upper bound at positive infinity.
        assertEquals(Double.POSITIVE_INFINITY, ((RangedType) tt.get("Depth")).getHighValue());
        RecordDescriptor sample = (RecordDescriptor) tt.get("Sample");
        assertEquals("<< Sample: record {float t, short n} >>", sample.toString());
        // The record's float and short fields take 4 + 2 = 6 bytes.
        assertEquals(6, sample.byteSize());
    }
}
