package com.dallenor.hundredtoone.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Here is collection of routines for bitmap operations
 */
public class BitmapHelper {
        static public Bitmap loadRes(Resources res, int resId) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // temporary buffer for decoding
                opts.inTempStorage = new byte[16*1024];
                // The bitmap is decoded at the file's pixel size without density scaling, so pixel
                // constants such as GameBoardView's 100 px slices match the image.
                opts.inScaled = false;
                return BitmapFactory.decodeResource(res, resId, opts);
        }
}
