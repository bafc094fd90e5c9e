/* Stand-in for a RenderScript allocation over a bitmap's pixels: see RenderScript. */
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final int[] pixels;
    final int width;
    final int height;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        // The RenderScript argument is ignored; in the library the allocation belongs to it.
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
