package com.alnolio.icarus.alnolio.Util;

import android.content.Context;

public class DensityUtil {

    /**
     * Converts density-independent pixels to whole screen pixels, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
