// Stand-in for AndroidX RenderScript's ScriptIntrinsicBlur: blurs a four-byte-per-pixel image.
// Computed in Java: a box blur of the given radius, run horizontally then vertically, on each of
// the four byte channels separately (pixels beyond the edge repeat the edge pixel).
package androidx.renderscript;

public final class ScriptIntrinsicBlur {

    private final Element element;
    private float radius = 5f;
    private Allocation input = null;

    private ScriptIntrinsicBlur(Element element) {
        this.element = element;
    }

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        if (element.bytesPerCell != 4) {
            throw new IllegalArgumentException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur(element);
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        if (input == null) {
            throw new IllegalStateException("Input not set.");
        }
        if (input.bytesPerPixel() != element.bytesPerCell || output.bytesPerPixel() != element.bytesPerCell) {
            throw new IllegalArgumentException("Allocation element does not match the script's element (U8_4).");
        }
        if (input.width != output.width || input.height != output.height) {
            throw new IllegalArgumentException("Input and output allocations differ in size.");
        }
        // The radius is rounded to a whole box half-width; the library's intrinsic is a Gaussian
        // blur of the float radius, so its pixels differ.
        int r = Math.max(1, Math.round(radius));
        byte[] horizontal = new byte[input.data.length];
        // Along each row (pixels 4 bytes apart), then along each column (pixels a row apart).
        blurPass(input.data, horizontal, input.width, input.height, 4, input.rowBytes, r);
        blurPass(horizontal, output.data, input.height, input.width, input.rowBytes, 4, r);
    }

    // One box-blur pass along lines. Each of `lines` lines has `length` pixels; a line starts
    // `lineStep` bytes after the previous one and its pixels are `pixelStep` bytes apart.
    private static void blurPass(byte[] src, byte[] dst, int length, int lines, int pixelStep, int lineStep, int r) {
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int channel = 0; channel < 4; channel++) {
                int start = base + channel;
                int sum = 0;
                for (int k = -r; k <= r; k++) {
                    sum += src[start + clamp(k, length) * pixelStep] & 0xFF;
                }
                for (int i = 0; i < length; i++) {
                    dst[start + i * pixelStep] = (byte) ((sum + window / 2) / window);
                    sum += src[start + clamp(i + r + 1, length) * pixelStep] & 0xFF;
                    sum -= src[start + clamp(i - r, length) * pixelStep] & 0xFF;
                }
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
