/*
 * Supplies the boolean, float and double accessors of an Unsafe-backed memory accessor on top of
 * the base class's primitive accessors. Floats and doubles are stored as their raw int or long bit
 * patterns. Booleans go through byte-order-specific helpers chosen by UnsafeOps.BIG_ENDIAN. Each
 * method switches on variant, but its branches run the same code, so the stored value does not
 * change behavior.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends UnsafeAccessorBase {
    /**
     * Set once by the constructor; every switch below runs identical code for 0 and for any other
     * value.
     */
    public final int variant;

    public UnsafeMemoryAccessor(Unsafe unsafe, int variant) {
        super(unsafe);
        this.variant = variant;
    }

    @Override
    public final boolean getBoolean(Object target, long offset) {
        switch (this.variant) {
            case 0:
                // The platform byte order decides which helper reads the boolean at offset.
                if (UnsafeOps.BIG_ENDIAN) {
                    return UnsafeOps.readBooleanBigEndian(target, offset);
                }
                return UnsafeOps.readBooleanLittleEndian(target, offset);
            default:
                if (UnsafeOps.BIG_ENDIAN) {
                    return UnsafeOps.readBooleanBigEndian(target, offset);
                }
                return UnsafeOps.readBooleanLittleEndian(target, offset);
        }
    }

    @Override
    public final double getDouble(Object target, long offset) {
        switch (this.variant) {
            case 0:
                // Reads 8 bytes through getLong and reinterprets the bits. -0.0 round-trips with
                // putDouble, but doubleToLongBits there folds every NaN into one pattern.
                return Double.longBitsToDouble(getLong(target, offset));
            default:
                return Double.longBitsToDouble(getLong(target, offset));
        }
    }

    @Override
    public final float getFloat(Object target, long offset) {
        switch (this.variant) {
            case 0:
                // Same scheme with 4 bytes through getInt.
                return Float.intBitsToFloat(getInt(target, offset));
            default:
                return Float.intBitsToFloat(getInt(target, offset));
        }
    }

    @Override
    public final void putBoolean(Object target, long offset, boolean value) {
        switch (this.variant) {
            case 0:
                // Writes mirror getBoolean, using the same byte-order test, so a value reads back
                // through the matching helper.
                if (UnsafeOps.BIG_ENDIAN) {
                    UnsafeOps.writeBooleanBigEndian(target, offset, value);
                    return;
                } else {
                    UnsafeOps.writeBooleanLittleEndian(target, offset, value);
                    return;
                }
            default:
                if (UnsafeOps.BIG_ENDIAN) {
                    UnsafeOps.writeBooleanBigEndian(target, offset, value);
                    return;
                } else {
                    UnsafeOps.writeBooleanLittleEndian(target, offset, value);
                    return;
                }
        }
    }

    @Override
    public final void putDouble(Object target, long offset, double value) {
        switch (this.variant) {
            case 0:
                putLong(target, offset, Double.doubleToLongBits(value));
                return;
            default:
                putLong(target, offset, Double.doubleToLongBits(value));
                return;
        }
    }

    @Override
    public final void putFloat(Object target, long offset, float value) {
        switch (this.variant) {
            case 0:
                // floatToIntBits folds every NaN into one pattern, so NaN payloads are not
                // preserved, while -0.0f is.
                putInt(target, offset, Float.floatToIntBits(value));
                return;
            default:
                putInt(target, offset, Float.floatToIntBits(value));
                return;
        }
    }

    @Override
    public final boolean supportsUnsafeOperations() {
        // Returns false whatever variant holds.
        switch (this.variant) {
            case 0:
                return false;
            default:
                return false;
        }
    }
}
