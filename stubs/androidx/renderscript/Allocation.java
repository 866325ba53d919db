// Stand-in for AndroidX RenderScript's Allocation: a copy of a bitmap's pixel memory that
// scripts read and write. createFromBitmap copies the bitmap's bytes in, copyTo writes them
// back (copyPixelsFromBuffer, which, like RenderScript's own copy, also fills an immutable
// bitmap such as the one Bitmap.createBitmap(Bitmap) may return).
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    final int width;
    final int height;
    final int rowBytes;
    final byte[] data;

    private Allocation(int width, int height, int rowBytes, byte[] data) {
        this.width = width;
        this.height = height;
        this.rowBytes = rowBytes;
        this.data = data;
    }

    /**
     * The RenderScript argument is ignored here, while the library creates the allocation in that
     * context.
     */
    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return new Allocation(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), buffer.array());
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height || bitmap.getRowBytes() != rowBytes) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }

    // Bytes per pixel of the bitmap this allocation was made from.
    int bytesPerPixel() {
        return width == 0 ? 0 : rowBytes / width;
    }
}
