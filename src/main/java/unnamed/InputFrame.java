/*
 * Pairs an image format code with a bitmap. A format of -1 marks a frame that is backed by the
 * bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

/** An image for the vision pipeline: its format, or -1 with a bitmap. */
public final class InputFrame {
    public final int format;
    public final Bitmap bitmap;

    public InputFrame(int format, Bitmap bitmap) {
        this.format = format;
        this.bitmap = bitmap;
    }
}
