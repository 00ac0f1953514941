/*
 * Holds a fixed table of integer id arrays and integer position constants. The table is built once
 * and then only read. The 87 array fields are blank finals filled in by the static initializer,
 * which runs the first time any of them is read and builds every array in one pass. The 211 index
 * constants are compile-time constants, so reading one neither needs nor triggers that
 * initializer. A caller reads array[constant], but nothing in the class ties a constant to a
 * particular array. Each array lists its values in ascending order, with any entries starting
 * 0x0101 placed ahead of those starting 0x7F04.
 */
package resources.ids;

// @formatter:off
// Styleable attribute id arrays and the attribute index constants used with them.
public final class StyleableIds {
    /**
     * Each field is a blank final, so Java requires the static block below to assign it exactly
     * once; dropping or repeating an assignment there is a compile error rather than a null at run
     * time. The final modifier fixes only the reference: the int elements stay writable. Every
     * reader shares the same array object, so a write to any element would be seen by all later
     * readers.
     */
    public static final int[] attrIdsGroup01, attrIdsGroup02, attrIdsGroup03, attrIdsGroup04, attrIdsGroup05;
    public static final int[] attrIdsGroup06, attrIdsGroup07, attrIdsGroup08, attrIdsGroup09, attrIdsGroup10;
    public static final int[] attrIdsGroup11, attrIdsGroup12, attrIdsGroup13, attrIdsGroup14, attrIdsGroup15;
    public static final int[] attrIdsGroup16, attrIdsGroup17, attrIdsGroup18, attrIdsGroup19, attrIdsGroup20;
    public static final int[] attrIdsGroup21, attrIdsGroup22, attrIdsGroup23, attrIdsGroup24, attrIdsGroup25;
    public static final int[] attrIdsGroup26, attrIdsGroup27, attrIdsGroup28, attrIdsGroup29, attrIdsGroup30;
    public static final int[] attrIdsGroup31, attrIdsGroup32, attrIdsGroup33, attrIdsGroup34, attrIdsGroup35;
    public static final int[] attrIdsGroup36, attrIdsGroup37, attrIdsGroup38, attrIdsGroup39, attrIdsGroup40;
    public static final int[] attrIdsGroup41, attrIdsGroup42, attrIdsGroup43, attrIdsGroup44, attrIdsGroup45;
    public static final int[] attrIdsGroup46, attrIdsGroup47, attrIdsGroup48, attrIdsGroup49, attrIdsGroup50;
    public static final int[] attrIdsGroup51, attrIdsGroup52, attrIdsGroup53, attrIdsGroup54, attrIdsGroup55;
    public static final int[] attrIdsGroup56, attrIdsGroup57, attrIdsGroup58, attrIdsGroup59, attrIdsGroup60;
    public static final int[] attrIdsGroup61, attrIdsGroup62, attrIdsGroup63, attrIdsGroup64, attrIdsGroup65;
    public static final int[] attrIdsGroup66, attrIdsGroup67, attrIdsGroup68, attrIdsGroup69, attrIdsGroup70;
    public static final int[] attrIdsGroup71, attrIdsGroup72, attrIdsGroup73, attrIdsGroup74, attrIdsGroup75;
    public static final int[] attrIdsGroup76, attrIdsGroup77, attrIdsGroup78, attrIdsGroup79, attrIdsGroup80;
    public static final int[] attrIdsGroup81, attrIdsGroup82, attrIdsGroup83, attrIdsGroup84, attrIdsGroup85;
    /**
     * These last two declarations bring the total to 87 array fields. A field added here also
     * needs its own assignment in the static block, or the class will not compile.
     */
    public static final int[] attrIdsGroup86, attrIdsGroup87;

    /**
     * Each constant is a position used as array[constant]. Values run from 0 up to 0x31 (49) and
     * are neither sorted nor unique. The sequence climbs in several interleaved runs, for example
     * 0x16, 0x00, 0x07, 0x2f, then 0x17, 0x01, 0x08, 0x30. Because these are static final ints
     * with constant initializers, javac copies the values into every class that reads them. After
     * one is edited, dependent classes must be recompiled or they keep the old number.
     */
    public static final int constIndex001 = 0x00000016;
    /**
     * Zero selects the first element and is in range for any non-empty array. Against the empty
     * attrIdsGroup04, even 0 throws ArrayIndexOutOfBoundsException, because that array has no
     * valid index at all.
     */
    public static final int constIndex002 = 0x00000000;
    public static final int constIndex003 = 0x00000007;
    /**
     * 0x2f is 47, which is in range only for arrays of at least 48 entries. Of the arrays below,
     * only attrIdsGroup18, with over a hundred entries, and attrIdsGroup81, with 50, are that
     * long.
     */
    public static final int constIndex004 = 0x0000002f;
    public static final int constIndex005 = 0x00000017;
    public static final int constIndex006 = 0x00000001;
    public static final int constIndex007 = 0x00000008;
    public static final int constIndex008 = 0x00000030;
    public static final int constIndex009 = 0x00000018;
    public static final int constIndex010 = 0x00000009;
    /**
     * 0x31 is 49, the largest value among these constants. It is the last valid slot of the
     * 50-entry attrIdsGroup81, and only that array and attrIdsGroup18 are long enough to accept
     * it.
     */
    public static final int constIndex011 = 0x00000031;
    public static final int constIndex012 = 0x00000019;
    /**
     * Two neighbouring constants holding the same value select the same slot only when read
     * against the same array. Against different arrays, the same number reaches whatever id sits
     * at that position in each.
     */
    public static final int constIndex013 = 0x00000000;
    public static final int constIndex014 = 0x00000000;
    public static final int constIndex015 = 0x0000000a;
    public static final int constIndex016 = 0x0000001a;
    public static final int constIndex017 = 0x00000001;
    public static final int constIndex018 = 0x00000001;
    public static final int constIndex019 = 0x0000000c;
    public static final int constIndex020 = 0x00000000;
    public static final int constIndex021 = 0x00000000;
    public static final int constIndex022 = 0x0000001b;
    public static final int constIndex023 = 0x00000002;
    public static final int constIndex024 = 0x00000002;
    public static final int constIndex025 = 0x0000000e;
    public static final int constIndex026 = 0x00000001;
    public static final int constIndex027 = 0x00000001;
    public static final int constIndex028 = 0x0000001c;
    public static final int constIndex029 = 0x00000003;
    public static final int constIndex030 = 0x00000002;
    public static final int constIndex031 = 0x00000002;
    public static final int constIndex032 = 0x0000001d;
    public static final int constIndex033 = 0x00000004;
    public static final int constIndex034 = 0x00000000;
    public static final int constIndex035 = 0x00000003;
    public static final int constIndex036 = 0x0000001e;
    public static final int constIndex037 = 0x00000005;
    public static final int constIndex038 = 0x00000001;
    public static final int constIndex039 = 0x00000004;
    public static final int constIndex040 = 0x0000001f;
    public static final int constIndex041 = 0x00000006;
    public static final int constIndex042 = 0x00000002;
    public static final int constIndex043 = 0x00000005;
    public static final int constIndex044 = 0x00000020;
    public static final int constIndex045 = 0x00000007;
    public static final int constIndex046 = 0x00000003;
    public static final int constIndex047 = 0x00000006;
    public static final int constIndex048 = 0x00000021;
    public static final int constIndex049 = 0x00000008;
    public static final int constIndex050 = 0x00000004;
    public static final int constIndex051 = 0x00000007;
    public static final int constIndex052 = 0x00000022;
    public static final int constIndex053 = 0x00000009;
    public static final int constIndex054 = 0x00000005;
    public static final int constIndex055 = 0x00000008;
    public static final int constIndex056 = 0x00000023;
    public static final int constIndex057 = 0x0000000a;
    public static final int constIndex058 = 0x00000006;
    public static final int constIndex059 = 0x00000009;
    /**
     * Values jump from 0x23 to 0x25 here, so no constant in this run equals 0x24. The runs do not
     * have to cover every position in an array.
     */
    public static final int constIndex060 = 0x00000025;
    public static final int constIndex061 = 0x0000000b;
    public static final int constIndex062 = 0x00000007;
    public static final int constIndex063 = 0x0000000a;
    public static final int constIndex064 = 0x00000026;
    public static final int constIndex065 = 0x0000000c;
    public static final int constIndex066 = 0x00000008;
    public static final int constIndex067 = 0x0000000b;
    public static final int constIndex068 = 0x00000027;
    public static final int constIndex069 = 0x0000000d;
    public static final int constIndex070 = 0x00000000;
    public static final int constIndex071 = 0x00000009;
    public static final int constIndex072 = 0x0000000e;
    public static final int constIndex073 = 0x0000000a;
    public static final int constIndex074 = 0x00000000;
    public static final int constIndex075 = 0x00000000;
    public static final int constIndex076 = 0x0000000f;
    public static final int constIndex077 = 0x0000000b;
    public static final int constIndex078 = 0x00000001;
    public static final int constIndex079 = 0x00000001;
    public static final int constIndex080 = 0x00000012;
    public static final int constIndex081 = 0x00000000;
    public static final int constIndex082 = 0x0000000c;
    public static final int constIndex083 = 0x00000002;
    public static final int constIndex084 = 0x00000002;
    public static final int constIndex085 = 0x00000013;
    public static final int constIndex086 = 0x00000001;
    public static final int constIndex087 = 0x0000000d;
    public static final int constIndex088 = 0x00000003;
    public static final int constIndex089 = 0x00000003;
    public static final int constIndex090 = 0x00000002;
    public static final int constIndex091 = 0x0000000e;
    public static final int constIndex092 = 0x00000004;
    public static final int constIndex093 = 0x00000004;
    public static final int constIndex094 = 0x00000003;
    public static final int constIndex095 = 0x0000000f;
    public static final int constIndex096 = 0x00000005;
    public static final int constIndex097 = 0x00000005;
    public static final int constIndex098 = 0x00000001;
    public static final int constIndex099 = 0x00000004;
    public static final int constIndex100 = 0x00000010;
    public static final int constIndex101 = 0x00000006;
    public static final int constIndex102 = 0x00000002;
    public static final int constIndex103 = 0x00000005;
    public static final int constIndex104 = 0x00000011;
    public static final int constIndex105 = 0x00000007;
    public static final int constIndex106 = 0x00000003;
    public static final int constIndex107 = 0x00000006;
    public static final int constIndex108 = 0x00000012;
    public static final int constIndex109 = 0x00000008;
    public static final int constIndex110 = 0x00000004;
    public static final int constIndex111 = 0x00000007;
    public static final int constIndex112 = 0x00000013;
    public static final int constIndex113 = 0x00000009;
    public static final int constIndex114 = 0x00000005;
    public static final int constIndex115 = 0x00000008;
    public static final int constIndex116 = 0x00000014;
    public static final int constIndex117 = 0x00000006;
    public static final int constIndex118 = 0x00000009;
    public static final int constIndex119 = 0x00000015;
    public static final int constIndex120 = 0x00000007;
    public static final int constIndex121 = 0x00000016;
    public static final int constIndex122 = 0x00000008;
    public static final int constIndex123 = 0x00000017;
    /**
     * The count restarts at 0 here while other runs keep climbing. A reset like this is where a
     * new run of positions begins in the interleaved sequence.
     */
    public static final int constIndex124 = 0x00000000;
    public static final int constIndex125 = 0x00000000;
    public static final int constIndex126 = 0x00000018;
    public static final int constIndex127 = 0x00000002;
    public static final int constIndex128 = 0x00000000;
    public static final int constIndex129 = 0x00000001;
    public static final int constIndex130 = 0x00000019;
    public static final int constIndex131 = 0x00000003;
    public static final int constIndex132 = 0x00000000;
    public static final int constIndex133 = 0x00000001;
    public static final int constIndex134 = 0x00000002;
    public static final int constIndex135 = 0x0000001a;
    public static final int constIndex136 = 0x00000004;
    public static final int constIndex137 = 0x00000001;
    public static final int constIndex138 = 0x00000002;
    public static final int constIndex139 = 0x00000003;
    public static final int constIndex140 = 0x0000001b;
    public static final int constIndex141 = 0x00000005;
    public static final int constIndex142 = 0x00000003;
    public static final int constIndex143 = 0x00000004;
    public static final int constIndex144 = 0x0000001c;
    public static final int constIndex145 = 0x00000006;
    public static final int constIndex146 = 0x00000004;
    public static final int constIndex147 = 0x00000005;
    public static final int constIndex148 = 0x0000001d;
    public static final int constIndex149 = 0x00000000;
    public static final int constIndex150 = 0x00000007;
    public static final int constIndex151 = 0x00000000;
    public static final int constIndex152 = 0x00000005;
    public static final int constIndex153 = 0x0000001e;
    public static final int constIndex154 = 0x00000001;
    public static final int constIndex155 = 0x00000008;
    public static final int constIndex156 = 0x00000006;
    public static final int constIndex157 = 0x0000001f;
    public static final int constIndex158 = 0x00000002;
    public static final int constIndex159 = 0x00000009;
    public static final int constIndex160 = 0x00000000;
    public static final int constIndex161 = 0x00000007;
    public static final int constIndex162 = 0x00000020;
    public static final int constIndex163 = 0x00000003;
    public static final int constIndex164 = 0x0000000a;
    public static final int constIndex165 = 0x00000001;
    public static final int constIndex166 = 0x00000008;
    public static final int constIndex167 = 0x00000021;
    public static final int constIndex168 = 0x00000004;
    public static final int constIndex169 = 0x0000000b;
    public static final int constIndex170 = 0x00000009;
    public static final int constIndex171 = 0x00000022;
    public static final int constIndex172 = 0x00000005;
    public static final int constIndex173 = 0x0000000c;
    public static final int constIndex174 = 0x00000023;
    public static final int constIndex175 = 0x00000006;
    public static final int constIndex176 = 0x0000000d;
    public static final int constIndex177 = 0x00000024;
    public static final int constIndex178 = 0x00000007;
    public static final int constIndex179 = 0x0000000e;
    public static final int constIndex180 = 0x00000000;
    public static final int constIndex181 = 0x00000000;
    public static final int constIndex182 = 0x00000025;
    public static final int constIndex183 = 0x0000000f;
    public static final int constIndex184 = 0x00000001;
    public static final int constIndex185 = 0x00000001;
    public static final int constIndex186 = 0x00000000;
    public static final int constIndex187 = 0x00000026;
    public static final int constIndex188 = 0x00000010;
    public static final int constIndex189 = 0x00000002;
    public static final int constIndex190 = 0x00000001;
    public static final int constIndex191 = 0x00000027;
    public static final int constIndex192 = 0x00000000;
    public static final int constIndex193 = 0x00000011;
    public static final int constIndex194 = 0x00000000;
    public static final int constIndex195 = 0x00000002;
    public static final int constIndex196 = 0x00000028;
    public static final int constIndex197 = 0x00000001;
    public static final int constIndex198 = 0x00000012;
    public static final int constIndex199 = 0x00000003;
    public static final int constIndex200 = 0x00000029;
    public static final int constIndex201 = 0x00000013;
    public static final int constIndex202 = 0x00000000;
    public static final int constIndex203 = 0x00000004;
    public static final int constIndex204 = 0x0000002a;
    public static final int constIndex205 = 0x00000014;
    public static final int constIndex206 = 0x00000001;
    public static final int constIndex207 = 0x00000005;
    /**
     * 0x2d is 45, so like the other values above 41 it needs an array of at least 46 entries.
     */
    public static final int constIndex208 = 0x0000002d;
    public static final int constIndex209 = 0x00000015;
    public static final int constIndex210 = 0x00000006;
    /**
     * The final constant, 0x2e (46), likewise needs an array of more than 46 entries. The
     * constants are not grouped by array in declaration order, so their values must be checked
     * against the intended array's length.
     */
    public static final int constIndex211 = 0x0000002e;

    static {
        // The static block runs once, under the JVM's class-initialization lock, so threads that
        // race to read a field all see fully built arrays. Each new int[] { ... } allocates a
        // separate array, and the block builds all 87 even when a caller wants only one. This
        // first array holds 35 entries in ascending order. Inserting a value in the middle moves
        // every later entry up by one position, and any constant that pointed past that spot would
        // then select a different id.
        attrIdsGroup01 = new int[] { 
            0x7F040036, 0x7F04003D, 0x7F04003E, 0x7F0400C5, 0x7F0400C6, 
            0x7F0400C7, 0x7F0400C8, 0x7F0400C9, 0x7F0400CA, 0x7F0400E4, 
            0x7F0400EE, 0x7F0400F2, 0x7F0400F3, 0x7F0400F7, 0x7F040118, 
            0x7F0401C5, 0x7F0401CE, 0x7F0401D8, 0x7F0401D9, 0x7F0401DA, 
            0x7F0401EE, 0x7F0401FB, 0x7F040209, 0x7F040275, 0x7F04028F, 
            0x7F04029C, 0x7F0402C5, 0x7F0402C9, 0x7F0402CA, 0x7F040332, 
            0x7F040336, 0x7F040385, 0x7F040386, 0x7F040391, 0x7F04039E
        };
        // A one-element array accepts only index 0. The same value 0x010100B3 also opens
        // attrIdsGroup32 and attrIdsGroup45, so one id can sit at the same or different positions
        // across arrays, depending on what precedes it.
        attrIdsGroup02 = new int[] { 0x010100B3 };
        attrIdsGroup03 = new int[] { 0x0101013F };
        // A zero-length array: any index throws ArrayIndexOutOfBoundsException, and a loop over
        // its length does nothing. Reading it is not the same as reading null, because the field
        // is never left unassigned.
        attrIdsGroup04 = new int[] {};
        attrIdsGroup05 = new int[] { 
            0x7F040036, 0x7F04003D, 0x7F0400A3, 0x7F0401C5, 0x7F040336, 
            0x7F040391
        };
        // A two-entry array accepts indexes 0 and 1. Here 0x7F04012E is at 0 and 0x7F0401FC is at
        // 1.
        attrIdsGroup06 = new int[] { 0x7F04012E, 0x7F0401FC };
        attrIdsGroup07 = new int[] { 
            0x010100F2, 0x7F04006B, 0x7F04006C, 0x7F040268, 0x7F040269, 
            0x7F040299, 0x7F04030A, 0x7F04030C
        };
        // This array holds the same six values in the same order as attrIdsGroup74, but the two
        // are distinct objects. The == operator is false for them while Arrays.equals is true, and
        // a write to one leaves the other unchanged.
        attrIdsGroup08 = new int[] { 
            0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 
            0x0101030D
        };
        // 0x01010199 appears at index 1 here, at index 0 in attrIdsGroup10 and at index 0 in
        // attrIdsGroup75. A constant written for one of these arrays therefore does not carry over
        // to the others.
        attrIdsGroup09 = new int[] { 0x010100D0, 0x01010199 };
        attrIdsGroup10 = new int[] { 
            0x01010199, 0x01010449, 0x0101044A, 0x0101044B
        };
        attrIdsGroup11 = new int[] { 
            0x010100D4, 0x0101048F, 0x01010540, 0x7F040118, 0x7F04012F, 
            0x7F04025C, 0x7F04025D, 0x7F04032B
        };
        attrIdsGroup12 = new int[] { 0x7F040321, 0x7F040322, 0x7F040324, 0x7F040325 };
        attrIdsGroup13 = new int[] { 0x7F04025A, 0x7F04025B };
        attrIdsGroup14 = new int[] { 0x01010119, 0x7F040319, 0x7F040383, 0x7F040384 };
        attrIdsGroup15 = new int[] { 0x01010142, 0x7F040380, 0x7F040381, 0x7F040382 };
        // This array has seven entries, valid indexes 0 to 6. Its first value, 0x01010034, also
        // opens attrIdsGroup17, attrIdsGroup25 and attrIdsGroup82.
        attrIdsGroup16 = new int[] { 0x01010034, 0x0101016D, 0x0101016E, 0x0101016F, 0x01010170, 0x01010392, 0x01010393 };
        // In this 21-entry array, 0x7F04016D is at index 15. In attrIdsGroup80, the same value is
        // at index 12, because that array has a different set of entries ahead of it. An index is
        // valid only for the array it was counted against.
        attrIdsGroup17 = new int[] { 
            0x01010034, 0x7F040031, 0x7F040032, 0x7F040033, 0x7F040034, 0x7F040035, 0x7F040101, 0x7F040102, 
            0x7F040103, 0x7F040104, 0x7F040106, 0x7F040107, 0x7F040108, 0x7F040109, 0x7F040166, 0x7F04016D, 
            0x7F040177, 0x7F04021D, 0x7F04025E, 0x7F04035B, 0x7F040376
        };
        // This is the largest array, with over a hundred entries. It is one of only two arrays
        // here long enough for the index constants above 39 (for example 0x2f or 0x31) to stay in
        // bounds.
        attrIdsGroup18 = new int[] { 
            0x01010057, 0x010100AE, 0x7F040000, 0x7F040001, 0x7F040002, 0x7F040003, 0x7F040004, 0x7F040005, 
            0x7F040006, 0x7F040007, 0x7F040008, 0x7F040009, 0x7F04000A, 0x7F04000B, 0x7F04000C, 0x7F04000E, 
            0x7F04000F, 0x7F040010, 0x7F040011, 0x7F040012, 0x7F040013, 0x7F040014, 0x7F040015, 0x7F040016, 
            0x7F040017, 0x7F040018, 0x7F040019, 0x7F04001A, 0x7F04001B, 0x7F04001C, 0x7F04001D, 0x7F04001E, 
            0x7F040024, 0x7F040025, 0x7F040026, 0x7F040027, 0x7F040028, 0x7F040030, 0x7F040053, 0x7F040064, 
            0x7F040065, 0x7F040066, 0x7F040067, 0x7F040068, 0x7F04006E, 0x7F04006F, 0x7F04007D, 0x7F040084, 
            0x7F0400AA, 0x7F0400AB, 0x7F0400AC, 0x7F0400AD, 0x7F0400AE, 0x7F0400AF, 0x7F0400B0, 0x7F0400B7, 
            0x7F0400B8, 0x7F0400BF, 0x7F0400D1, 0x7F0400EB, 0x7F0400EC, 0x7F0400ED, 0x7F0400F4, 0x7F0400F6, 
            0x7F040112, 0x7F040114, 0x7F040115, 0x7F040116, 0x7F040117, 0x7F0401D8, 0x7F0401F9, 0x7F040263, 
            0x7F040264, 0x7F040265, 0x7F040266, 0x7F04026A, 0x7F04026B, 0x7F04026C, 0x7F04026D, 0x7F04026E, 
            0x7F04026F, 0x7F040270, 0x7F040271, 0x7F040272, 0x7F0402AF, 0x7F0402B0, 0x7F0402B1, 0x7F0402C4, 
            0x7F0402C6, 0x7F0402CE, 0x7F0402D1, 0x7F0402D2, 0x7F0402D3, 0x7F0402E4, 0x7F0402E5, 0x7F0402E8, 
            0x7F0402E9, 0x7F040316, 0x7F040317, 0x7F04033A, 0x7F040366, 0x7F040368, 0x7F040369, 0x7F04036A, 
            0x7F04036C, 0x7F04036D, 0x7F04036E, 0x7F04036F, 0x7F040372, 0x7F040373, 0x7F040393, 0x7F040394, 
            0x7F040395, 0x7F040396, 0x7F0403A4, 0x7F0403AD, 0x7F0403AE, 0x7F0403AF, 0x7F0403B0, 0x7F0403B1, 
            0x7F0403B2, 0x7F0403B3, 0x7F0403B4, 0x7F0403B5, 0x7F0403B6
        };
        // Five entries, so indexes 0 to 4 are valid, and any constant of 5 or more is out of range
        // for this array.
        attrIdsGroup19 = new int[] { 0x7F040037, 0x7F040041, 0x7F040043, 0x7F04028D, 0x7F0402A7 };
        attrIdsGroup20 = new int[] { 0x7F04003F, 0x7F040118, 0x7F040139, 0x7F04013A, 0x7F04013B, 0x7F04013C, 0x7F04013D, 0x7F0401CF };
        attrIdsGroup21 = new int[] { 0x7F04003F, 0x7F040118, 0x7F040201, 0x7F040204, 0x7F040206, 0x7F040207, 0x7F04020A, 0x7F040216, 0x7F040217, 0x7F040218, 0x7F04021C, 0x7F040296 };
        attrIdsGroup22 = new int[] { 0x01010440, 0x7F04003F, 0x7F04004A, 0x7F04004B, 0x7F04004C, 0x7F04004D, 0x7F04004F, 0x7F040050, 0x7F040051, 0x7F0402ED, 0x7F0402F0 };
        // A single-entry array, so only index 0 is in range.
        attrIdsGroup23 = new int[] { 0x7F040029 };
        attrIdsGroup24 = new int[] { 0x0101013F, 0x01010140, 0x7F040072, 0x7F040073, 0x7F040074, 0x7F040076, 0x7F040077, 0x7F040078, 0x7F0400CB, 0x7F0400CC, 0x7F0400CD, 0x7F0400CE, 0x7F0400CF };
        // This 40-entry array accepts indexes 0 to 39. That admits the constants up to 0x27 but
        // not 0x28 or above.
        attrIdsGroup25 = new int[] { 
            0x01010034, 0x01010098, 0x010100AB, 0x0101011F, 0x0101014F, 0x010101E5, 0x7F040080, 0x7F040081, 
            0x7F040083, 0x7F040085, 0x7F040086, 0x7F040087, 0x7F040089, 0x7F04008A, 0x7F04008B, 0x7F04008C, 
            0x7F04008D, 0x7F04008E, 0x7F04008F, 0x7F040094, 0x7F040095, 0x7F040096, 0x7F040098, 0x7F04009C, 
            0x7F04009D, 0x7F04009E, 0x7F04009F, 0x7F0400A0, 0x7F0400A1, 0x7F0400A2, 0x7F040127, 0x7F0401CD, 
            0x7F0401EF, 0x7F0401F3, 0x7F0402DA, 0x7F0402ED, 0x7F0402F0, 0x7F040308, 0x7F040374, 0x7F040377
        };
        // Six entries, all in the 0x7F04 range. They are ascending like every other array, with
        // 0x7F04007F first and 0x7F04030E last.
        attrIdsGroup26 = new int[] { 0x7F04007F, 0x7F040090, 0x7F040091, 0x7F040092, 0x7F04030D, 0x7F04030E };
        attrIdsGroup27 = new int[] { 0x7F0400A6, 0x7F0400A7, 0x7F0400D0, 0x7F040130, 0x7F040131, 0x7F040132, 0x7F040133, 0x7F040134, 0x7F040135, 0x7F040136, 0x7F0402DC, 0x7F0402DE, 0x7F04032C, 0x7F040385, 0x7F040387, 0x7F040392 };
        attrIdsGroup28 = new int[] { 0x7F040223, 0x7F040224 };
        // The 0x0101 entries come first, then the 0x7F04 entry, so 0x7F04002A sits at index 2
        // despite being numerically the smallest in its low bits.
        attrIdsGroup29 = new int[] { 0x010101A5, 0x0101031F, 0x7F04002A };
        attrIdsGroup30 = new int[] { 0x01010107, 0x7F040069, 0x7F040070, 0x7F040071 };
        attrIdsGroup31 = new int[] { 0x7F040219, 0x7F04032A };
        attrIdsGroup32 = new int[] { 0x010100B3, 0x7F040220, 0x7F040221, 0x7F040222, 0x7F04024E, 0x7F040257, 0x7F040258 };
        attrIdsGroup33 = new int[] { 0x7F04002E, 0x7F04002F, 0x7F040044, 0x7F0400A9, 0x7F040105, 0x7F040180, 0x7F040315, 0x7F04037A };
        attrIdsGroup34 = new int[] { 0x7F040118, 0x7F040137, 0x7F0401CD, 0x7F040308, 0x7F04030B };
        attrIdsGroup35 = new int[] { 0x7F040048, 0x7F040049 };
        attrIdsGroup36 = new int[] { 
            0x7F04003F, 0x7F040040, 0x7F040052, 0x7F040118, 0x7F040127, 0x7F04013E, 0x7F04013F, 0x7F0401CD, 
            0x7F0401DB, 0x7F04028E, 0x7F0402C8, 0x7F0402DA, 0x7F0402ED, 0x7F0402F0, 0x7F040308, 0x7F0403A1
        };
        // This single value is also index 0 of the two-entry attrIdsGroup35, so the two arrays
        // agree at position 0 and differ only in length.
        attrIdsGroup37 = new int[] { 0x7F040048 };
        attrIdsGroup38 = new int[] { 0x7F040212, 0x7F040260 };
        attrIdsGroup39 = new int[] { 0x7F04016E, 0x7F04016F, 0x7F040170, 0x7F040171, 0x7F040172, 0x7F040173 };
        attrIdsGroup40 = new int[] { 0x01010532, 0x01010533, 0x0101053F, 0x0101056F, 0x01010570, 0x7F04016C, 0x7F040176, 0x7F040177, 0x7F040178, 0x7F04039D };
        attrIdsGroup41 = new int[] { 0x01010109, 0x01010200, 0x7F04017F };
        // This array holds twelve values, all starting 0x0101, so valid indexes run from 0 to 11.
        attrIdsGroup42 = new int[] { 0x0101019D, 0x0101019E, 0x010101A1, 0x010101A2, 0x010101A3, 0x010101A4, 0x01010201, 0x0101020B, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
        attrIdsGroup43 = new int[] { 0x010101A5, 0x01010514 };
        attrIdsGroup44 = new int[] { 0x010100AF, 0x010100C4, 0x01010126, 0x01010127, 0x01010128, 0x7F0400F2, 0x7F0400F5, 0x7F040295, 0x7F040307 };
        attrIdsGroup45 = new int[] { 0x010100B3, 0x010100F4, 0x010100F5, 0x01010181 };
        attrIdsGroup46 = new int[] { 0x010102AC, 0x010102AD };
        attrIdsGroup47 = new int[] { 0x7F040038, 0x7F040039, 0x7F04003A, 0x7F04003B };
        attrIdsGroup48 = new int[] { 0x7F040277, 0x7F040278, 0x7F040279, 0x7F04027A, 0x7F04027B };
        // This array has twenty entries: the first five start 0x0101 and sit at indexes 0 to 4,
        // and the 0x7F04 entries follow from index 5.
        attrIdsGroup49 = new int[] { 
            0x010101B7, 0x010101B8, 0x010101B9, 0x010101BA, 0x010101E5, 0x7F04003F, 0x7F040040, 0x7F0400D8, 
            0x7F040118, 0x7F0401EE, 0x7F0401F0, 0x7F0401F1, 0x7F0401F2, 0x7F0401F4, 0x7F0401F5, 0x7F0402DA, 
            0x7F0402ED, 0x7F0402F0, 0x7F04032D, 0x7F04032E
        };
        attrIdsGroup50 = new int[] { 0x7F04007E, 0x7F04030E };
        attrIdsGroup51 = new int[] { 0x0101020D, 0x7F0400E5, 0x7F0400E6, 0x7F0400E7, 0x7F0400E8, 0x7F0402D0, 0x7F0403B7, 0x7F0403B8, 0x7F0403B9 };
        attrIdsGroup52 = new int[] { 0x010101B7, 0x010101B8, 0x010101B9, 0x010101BA, 0x7F040202, 0x7F04020B, 0x7F04020C, 0x7F040213, 0x7F040214, 0x7F040218 };
        attrIdsGroup53 = new int[] { 0x010101E5, 0x7F040075, 0x7F040080, 0x7F040082, 0x7F0402DA, 0x7F0402ED, 0x7F0402F0, 0x7F040323, 0x7F04032D, 0x7F04032E };
        attrIdsGroup54 = new int[] { 0x7F040070, 0x7F0403A2 };
        // This array has the same single value as attrIdsGroup77, and the same value is index 1 of
        // attrIdsGroup54, so reaching that id takes index 0 here but index 1 there.
        attrIdsGroup55 = new int[] { 0x7F0403A2 };
        attrIdsGroup56 = new int[] { 0x7F0402ED, 0x7F0402F0 };
        // attrIdsGroup58, just below, is this array with 0x01010034 placed in front. As a result,
        // 0x0101057F moves from index 0 here to index 1 there, and 0x7F04025E moves from 1 to 2.
        // This shows how one inserted entry shifts every later position.
        attrIdsGroup57 = new int[] { 0x0101057F, 0x7F04025E };
        attrIdsGroup58 = new int[] { 0x01010034, 0x0101057F, 0x7F04025E };
        // Five of these six values reappear in the 23-entry attrIdsGroup60, but interleaved with
        // other ids, so their positions there differ.
        attrIdsGroup59 = new int[] { 0x0101000E, 0x010100D0, 0x01010194, 0x010101DE, 0x010101DF, 0x010101E0 };
        attrIdsGroup60 = new int[] { 
            0x01010002, 0x0101000E, 0x010100D0, 0x01010106, 0x01010194, 0x010101DE, 0x010101DF, 0x010101E1, 
            0x010101E2, 0x010101E3, 0x010101E4, 0x010101E5, 0x0101026F, 0x7F04000D, 0x7F04001F, 0x7F040021, 
            0x7F04002B, 0x7F0400C4, 0x7F0401F4, 0x7F0401F5, 0x7F0402A8, 0x7F040306, 0x7F040397
        };
        attrIdsGroup61 = new int[] { 
            0x010100AE, 0x0101012C, 0x0101012D, 0x0101012E, 0x0101012F, 0x01010130, 0x01010131, 0x7F0402C7, 
            0x7F04032F
        };
        attrIdsGroup62 = new int[] { 
            0x010100D4, 0x010100DD, 0x0101011F, 0x7F040118, 0x7F0401C4, 0x7F040201, 0x7F040203, 0x7F040205, 
            0x7F040206, 0x7F040207, 0x7F040208, 0x7F04020B, 0x7F04020C, 0x7F04020D, 0x7F04020E, 0x7F04020F, 
            0x7F040210, 0x7F040211, 0x7F040215, 0x7F040218, 0x7F040296
        };
        // Three entries: two starting 0x0101 at indexes 0 and 1, then 0x7F0402A9 at index 2.
        attrIdsGroup63 = new int[] { 0x01010176, 0x010102C9, 0x7F0402A9 };
        attrIdsGroup64 = new int[] { 0x7F040320 };
        attrIdsGroup65 = new int[] { 0x7F0402AA, 0x7F0402AD };
        attrIdsGroup66 = new int[] { 0x010100C4, 0x010100EB, 0x010100F1, 0x7F040143, 0x7F040144, 0x7F040145, 0x7F040146, 0x7F040147, 0x7F04021F, 0x7F0402D9, 0x7F040314, 0x7F04031A };
        attrIdsGroup67 = new int[] { 0x7F0401FD };
        attrIdsGroup68 = new int[] { 0x7F04004E };
        // This array has seventeen entries, so its valid indexes run from 0 to 16; constants of 17
        // or more are out of bounds for it.
        attrIdsGroup69 = new int[] { 
            0x010100DA, 0x0101011F, 0x01010220, 0x01010264, 0x7F04009C, 0x7F0400C0, 0x7F0400E9, 0x7F0401C2, 
            0x7F0401F6, 0x7F04021E, 0x7F0402CC, 0x7F0402CD, 0x7F0402E2, 0x7F0402E3, 0x7F040330, 0x7F040337, 
            0x7F0403A5
        };
        attrIdsGroup70 = new int[] { 
            0x7F0400D3, 0x7F0400D4, 0x7F0400D5, 0x7F0400D6, 0x7F0400D7, 0x7F0400D9, 0x7F0400DA, 0x7F0400DB, 
            0x7F0400DC, 0x7F0400DD
        };
        attrIdsGroup71 = new int[] { 0x7F040310, 0x7F040311 };
        attrIdsGroup72 = new int[] { 0x0101011F, 0x7F040020, 0x7F04002C, 0x7F04003C, 0x7F040118, 0x7F04028B };
        attrIdsGroup73 = new int[] { 0x010100B2, 0x01010176, 0x0101017B, 0x01010262, 0x7F0402C5 };
        // Same contents as attrIdsGroup08, but built as its own array object, so the two must be
        // kept in step by hand if either is edited.
        attrIdsGroup74 = new int[] { 0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 0x0101030D };
        attrIdsGroup75 = new int[] { 0x01010199 };
        attrIdsGroup76 = new int[] { 
            0x01010124, 0x01010125, 0x01010142, 0x7F040309, 0x7F040318, 0x7F040338, 0x7F040339, 0x7F04033B, 
            0x7F04037B, 0x7F04037C, 0x7F04037D, 0x7F040399, 0x7F04039A, 0x7F04039B
        };
        // Another one-element array holding 0x7F0403A2, separate from attrIdsGroup55 even though
        // its contents are identical.
        attrIdsGroup77 = new int[] { 0x7F0403A2 };
        attrIdsGroup78 = new int[] { 0x01010002, 0x010100F2, 0x0101014F };
        attrIdsGroup79 = new int[] { 
            0x7F04033C, 0x7F04033D, 0x7F04033E, 0x7F04033F, 0x7F040340, 0x7F040341, 0x7F040342, 0x7F040343, 
            0x7F040344, 0x7F040345, 0x7F040346, 0x7F040347, 0x7F040348, 0x7F040349, 0x7F04034A, 0x7F04034B, 
            0x7F04034C, 0x7F04034D, 0x7F04034E, 0x7F04034F, 0x7F040350, 0x7F040351, 0x7F040353, 0x7F040354, 
            0x7F040355
        };
        // This array holds sixteen entries. The last four values (0x7F04016D, 0x7F040177,
        // 0x7F04035B, 0x7F040376) also end attrIdsGroup17, where they sit at different indexes.
        attrIdsGroup80 = new int[] { 
            0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009A, 0x0101009B, 0x01010161, 0x01010162, 
            0x01010163, 0x01010164, 0x010103AC, 0x01010585, 0x7F04016D, 0x7F040177, 0x7F04035B, 0x7F040376
        };
        // This array has exactly 50 entries, so 0x31 (49) is its last valid index and 0x32 would
        // already be out of range.
        attrIdsGroup81 = new int[] { 
            0x0101009A, 0x01010150, 0x7F040058, 0x7F040059, 0x7F04005A, 0x7F04005B, 0x7F04005C, 0x7F04005D, 
            0x7F04005E, 0x7F04005F, 0x7F040060, 0x7F040061, 0x7F0400DE, 0x7F0400DF, 0x7F0400E0, 0x7F0400E1, 
            0x7F0400E2, 0x7F0400E3, 0x7F04011F, 0x7F040120, 0x7F040121, 0x7F040122, 0x7F040123, 0x7F040124, 
            0x7F040128, 0x7F040129, 0x7F04012A, 0x7F04012B, 0x7F04012C, 0x7F04012D, 0x7F0401C9, 0x7F0401CA, 
            0x7F0401CB, 0x7F0401CC, 0x7F0401D4, 0x7F0401D5, 0x7F0401D6, 0x7F0401D7, 0x7F0402B2, 0x7F0402B3, 
            0x7F0402B4, 0x7F0402B5, 0x7F0402B6, 0x7F0402ED, 0x7F0402F0, 0x7F04031B, 0x7F04031C, 0x7F04031D, 
            0x7F04031E, 0x7F04031F
        };
        attrIdsGroup82 = new int[] { 0x01010034, 0x7F040125, 0x7F040126 };
        // Thirty entries, so valid indexes run from 0 to 29. Several of its ids, such as
        // 0x7F0400C5 to 0x7F0400CA, also occur in attrIdsGroup01 at different positions.
        attrIdsGroup83 = new int[] { 
            0x010100AF, 0x01010140, 0x7F04006A, 0x7F0400A4, 0x7F0400A5, 0x7F0400C5, 0x7F0400C6, 0x7F0400C7, 
            0x7F0400C8, 0x7F0400C9, 0x7F0400CA, 0x7F040275, 0x7F040276, 0x7F04028C, 0x7F040296, 0x7F04029A, 
            0x7F04029B, 0x7F0402C5, 0x7F040332, 0x7F040334, 0x7F040335, 0x7F040385, 0x7F040388, 0x7F040389, 
            0x7F04038A, 0x7F04038B, 0x7F04038C, 0x7F04038D, 0x7F04038F, 0x7F040390
        };
        // 0x01010000 is the smallest value in this array and therefore sits at index 0 under the
        // ascending order.
        attrIdsGroup84 = new int[] { 0x01010000, 0x010100DA, 0x7F0402AB, 0x7F0402AC, 0x7F040378 };
        attrIdsGroup85 = new int[] { 0x010100D4, 0x7F04003F, 0x7F040040 };
        attrIdsGroup86 = new int[] { 0x010100C4 };
        // This is the last assignment in the block. Once it runs, every one of the 87 fields
        // refers to a built array, and none stays null after initialization completes.
        attrIdsGroup87 = new int[] { 0x010100D0, 0x010100F2, 0x010100F3 };
    }

}
// @formatter:on
