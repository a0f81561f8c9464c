/*
 * Base activity that hides the title bar, lets the volume keys control music volume, and paints
 * the content area with a radial gradient when a layout is set. The gradient runs from its first
 * colour at the top centre to the second, and its radius follows the view's height.
 */
package com.dallenor.hundredtoone;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DesignedActivity extends Activity {
	
	protected View rootView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	/**
	 * rootView is set only here, so it stays null until a layout id is given. The 32-bit format
	 * and dithering reduce banding in the gradient.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		View v = window.getDecorView().findViewById(android.R.id.content);
		v.setBackgroundDrawable(new DesignedGradientDrawable());
		v.getBackground().setDither(true);
		rootView = v;
	}
	//******************************* DesignedGradientDrawable ****************************************
	public static class DesignedGradientDrawable extends GradientDrawable {
		/**
		 * The radius of 1 applies only until bounds are known.
		 */
		public DesignedGradientDrawable() {
			super(Orientation.TOP_BOTTOM, new int[] {Color.rgb(1, 203, 254), Color.rgb(3, 53, 167)});
			setGradientType(GradientDrawable.RADIAL_GRADIENT);
			setGradientRadius(1);
		}
		@Override
		protected void onBoundsChange(Rect r) {
			super.onBoundsChange(r);
			setGradientCenter(0.5f, 0);
			float radius = r.height();
			if(radius <= 0) radius = 1;
			setGradientRadius(radius);
		}
	}
	

}
