/* Stand-in for a RenderScript element: see RenderScript. */
package androidx.renderscript;

public class Element {
    public static Element U8_4(RenderScript renderScript) {
        // The renderScript argument is ignored, and the element carries no data type, unlike the
        // library's four-unsigned-byte element.
        return new Element();
    }
}
