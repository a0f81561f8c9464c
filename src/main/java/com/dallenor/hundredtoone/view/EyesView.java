/*
 * Draws the eyes bitmap centered in the view, scaled by ScaleHelper.getScaleFactor from the view
 * and bitmap sizes. The bitmap is decoded once in the constructor; cleanUp frees it, and after
 * that onDraw draws nothing.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.dallenor.hundredtoone.R;

/**
 * EyesView is decorative view without any interaction
 */
public class EyesView extends PercentageViewContainer.PercentageViewItem {

    /**
     * Zero, so the view size reaches the scale calculation unchanged.
     */
    private static final int PADDING = 0;
    private Bitmap bmp = null;
	private Paint paint = null;
	
	/**
	 * Class constructor
	 * @param context context
	 * @param attrs xml attributes
	 */
    public EyesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPercent(30);
		
        bmp = BitmapHelper.loadRes(getContext().getResources(), R.drawable.eyes);
        paint = new Paint( Paint.FILTER_BITMAP_FLAG );
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }			

    /**
     * Should be called by context once object is no longer needed
     */
    public void cleanUp() {
        // Nulling after recycle makes repeated calls harmless and keeps onDraw away from the
        // recycled bitmap.
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bmp != null) {
			int w = getWidth();
			int h = getHeight();
			
			float scale = ScaleHelper.getScaleFactor(w + PADDING, h + PADDING, bmp.getWidth(), bmp.getHeight());
			float dw = bmp.getWidth() * scale;
			float dh = bmp.getHeight() * scale;
			
            Rect src = new Rect(0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1);
            // The destination is the scaled size centered on the view: with a 200x100 view, a
            // 400x100 bitmap and a scale of 0.5, it spans 0,25 to 199,74.
            Rect dst = new Rect((int)(w / 2 - dw/2), (int)(h / 2 - dh / 2), (int)(w / 2 + dw / 2 - 1), (int)(h / 2 + dh / 2 - 1));
            canvas.drawBitmap(bmp, src, dst, paint);
		}
	}	
}
