/* Stand-in for RenderScript's blur script: see RenderScript. */
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * The radius is ignored with no range check; the library throws unless it is above 0 and at
     * most 25.
     */
    public void setRadius(float radius) {
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        System.arraycopy(input.pixels, 0, output.pixels, 0, Math.min(input.pixels.length, output.pixels.length));
    }
}
