// Stand-in for AndroidX RenderScript's Element: the type of one cell of an Allocation; U8_4 is
// four unsigned bytes (one 32-bit pixel).
package androidx.renderscript;

public class Element {

    final int bytesPerCell;

    private Element(int bytesPerCell) {
        this.bytesPerCell = bytesPerCell;
    }

    public static Element U8_4(RenderScript renderScript) {
        return new Element(4);
    }
}
