/*
 * Stand-in for androidx.renderscript, a renderer that is not rebuilt here. Its "blur" hands the
 * input pixels on unchanged, so the code that calls it runs.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        // The context is ignored; the library builds a working rendering context from it.
        return new RenderScript();
    }
}
