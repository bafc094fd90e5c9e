/*
 * Stand-in for the circleprogress library's Utils, which is not served here.
 */
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;

public class Utils {
    public static float dp2px(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density;
    }
}
