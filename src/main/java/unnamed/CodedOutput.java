/*
 * Computes protobuf varint, tag and length-delimited field sizes in bytes.
 */
package unnamed;

/** Protobuf wire sizes. */
public final class CodedOutput {
    private CodedOutput() {
    }

    public static int computeUInt32SizeNoTag(int value) {
        int size = 1;
        // Counts 7-bit groups: 300 takes two bytes, and the unsigned shift makes any negative int
        // take five.
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static int computeTagSize(int fieldNumber) {
        return computeUInt32SizeNoTag(fieldNumber << 3);
    }

    public static int computeBytesSize(int fieldNumber, ByteStringValue value) {
        return computeTagSize(fieldNumber) + computeUInt32SizeNoTag(value.bytes.length) + value.bytes.length;
    }
}
