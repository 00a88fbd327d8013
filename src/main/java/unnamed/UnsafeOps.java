/*
 * Reads and writes one byte at any offset by loading the aligned 4-byte int that contains it and
 * shifting; a write merges the byte back into that int. BIG_ENDIAN records the native order, so
 * callers can pick the matching variant.
 */
package unnamed;

import java.nio.ByteOrder;

/** Byte-sized reads and writes through the int word that holds the byte, in either byte order. */
public final class UnsafeOps {
    public static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private UnsafeOps() {
    }

    private static int shiftBigEndian(long offset) {
        // Big-endian keeps the lowest-addressed byte in the top bits. For offset 5, ~5 & 3 is 2,
        // so the shift is 16.
        return (int) ((~offset & 3) << 3);
    }

    private static int shiftLittleEndian(long offset) {
        // Little-endian keeps the lowest-addressed byte in the bottom bits. For offset 5, 5 & 3 is
        // 1, so the shift is 8.
        return (int) ((offset & 3) << 3);
    }

    private static byte read(Object target, long offset, int shift) {
        // offset & ~3 rounds down to the containing word, so offset 5 reads the int at 4.
        return (byte) (UnsafeHolder.UNSAFE.getInt(target, offset & ~3L) >>> shift);
    }

    private static void write(Object target, long offset, int shift, byte value) {
        int word = UnsafeHolder.UNSAFE.getInt(target, offset & ~3L);
        // Clears the target byte's eight bits and ORs in the new value masked to 0xFF, so a
        // negative byte cannot spill its sign bits into the neighbouring bytes, which are written
        // back unchanged.
        UnsafeHolder.UNSAFE.putInt(target, offset & ~3L, (word & ~(0xFF << shift)) | ((value & 0xFF) << shift));
    }

    public static boolean readBooleanBigEndian(Object target, long offset) {
        return read(target, offset, shiftBigEndian(offset)) != 0;
    }

    public static boolean readBooleanLittleEndian(Object target, long offset) {
        return read(target, offset, shiftLittleEndian(offset)) != 0;
    }

    public static void writeBooleanBigEndian(Object target, long offset, boolean value) {
        write(target, offset, shiftBigEndian(offset), (byte) (value ? 1 : 0));
    }

    public static void writeBooleanLittleEndian(Object target, long offset, boolean value) {
        write(target, offset, shiftLittleEndian(offset), (byte) (value ? 1 : 0));
    }
}
