package com.alnolio.icarus.alnolio.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ContantUtil {

    /**
     * Decodes a drawable resource with two bytes a pixel, to spare memory on large images, and
     * shows it in the ImageView.
     */
    public static void getBitmapForImgResourseToIV(Context context, int resId, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        imageView.setImageBitmap(bitmap);
    }
}
