/*
 * Table row for one nominations entry holding four text cells: position, points, games and user
 * name. Each setter writes its text in the base color and returns the width that text needs, so a
 * caller can measure all rows, then apply common column widths with the setWidth methods and trim
 * the name with correctForWidthUser. setAllBold and setHighlight restyle all four cells. After
 * inflation every child cell gets a background that draws a two-pixel line along its bottom edge.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.dallenor.hundredtoone.R;

public class NominationItemView extends TableRow
{
	private static final int[] SEP_COLORS = {0xEB0F467C, 0x7400CCFF};
	private static final int COLOR_TEXT = 0xFFFFFFFF;
	private static final int COLOR_BOLD_SHADOW = 0xFF020282;
	private static final int COLOR_HIGHLIGHTED = 0xFFFFFF00;

	public NominationItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAllBold()
	{
		bold((TextView)findViewById(R.id.user_position));
		bold((TextView)findViewById(R.id.user_points));
		bold((TextView)findViewById(R.id.user_games));
		bold((TextView)findViewById(R.id.user_name));
	}

	/**
	 * Call this after the setters, since each setter resets its cell to COLOR_TEXT.
	 */
	public void setHighlight()
	{
		color((TextView)findViewById(R.id.user_position), COLOR_HIGHLIGHTED);
		color((TextView)findViewById(R.id.user_points), COLOR_HIGHLIGHTED);
		color((TextView)findViewById(R.id.user_games), COLOR_HIGHLIGHTED);
		color((TextView)findViewById(R.id.user_name), COLOR_HIGHLIGHTED);
	}

	private void bold(TextView tv)
	{
		// Bold is produced by a one-pixel upward shadow on the text paint, not by a bold typeface.
		tv.getPaint().setShadowLayer(2.f, 0.f, -1.f, COLOR_BOLD_SHADOW);
	}

	private void color(TextView tv, int col)
	{
		tv.setTextColor(col);
	}

	public int setPos(String str)
	{
		TextView tv = (TextView)findViewById(R.id.user_position);
		color(tv, COLOR_TEXT);
		tv.setText(str);
		// The returned width covers the text and padding, for use as a column width with
		// setWidthPos.
		return getTextWidth(tv);
	}

	public int setPoints(String str)
	{
		TextView tv = (TextView)findViewById(R.id.user_points);
		color(tv, COLOR_TEXT);
		tv.setText(str);
		return getTextWidth(tv);
	}

	public int setGames(String str)
	{
		TextView tv = (TextView)findViewById(R.id.user_games);
		color(tv, COLOR_TEXT);
		tv.setText(str);
		return getTextWidth(tv);
	}

	public int setUser(String str)
	{
		TextView tv = (TextView)findViewById(R.id.user_name);
		color(tv, COLOR_TEXT);
		tv.setText(str);
		return getTextWidth(tv);
	}

	private int getTextWidth(TextView tv)
	{
		// The measured text width is truncated, then 1 and both paddings are added; text of 57.4
		// pixels with 4-pixel padding on each side gives 57+1+8 = 66.
		return (int)tv.getPaint().measureText(tv.getText().toString()) + 1 + tv.getPaddingLeft() + tv.getPaddingRight();
	}

	public void setWidthPos(int w)
	{
		TextView tv = (TextView)findViewById(R.id.user_position);
		tv.setWidth(w);
	}

	public void setWidthPoints(int w)
	{
		TextView tv = (TextView)findViewById(R.id.user_points);
		tv.setWidth(w);
	}

	public void setWidthGames(int w)
	{
		TextView tv = (TextView)findViewById(R.id.user_games);
		tv.setWidth(w);
	}

	// Trims the user name one character at a time until it fits the given width
	public void correctForWidthUser(int w)
	{
		TextView tv = (TextView)findViewById(R.id.user_name);
		// Stops at one character even if that still does not fit; text that is already empty or
		// short enough is left unchanged.
		while(getTextWidth(tv) > w && tv.getText().length() > 1)
		{
			String str = tv.getText().toString().substring(0, tv.getText().length() - 1);
			tv.setText(str);
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		for(int i = 0; i < this.getChildCount(); i++)
		{
			View v = this.getChildAt(i);
			// Each cell gets its own drawable, so bounds set on one cell never affect another.
			v.setBackgroundDrawable(new CellBorderDrawable());
		}
	}

	private static class CellBorderDrawable extends Drawable
	{
		private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		public CellBorderDrawable()
		{
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
		}

		@Override
		public void draw(Canvas canvas)
		{
			// rc.bottom is exclusive, so the lines at bottom-2 and bottom-1 are the cell's last
			// two pixel rows, drawn with the first and second color.
			Rect rc = getBounds();
			for(int i = 0; i < SEP_COLORS.length; i++)
			{
				paint.setColor(SEP_COLORS[i]);
				canvas.drawLine(rc.left, rc.bottom - (SEP_COLORS.length - i), rc.right, rc.bottom - (SEP_COLORS.length - i), paint);
			}
			paint.setColor(SEP_COLORS[1]);
			canvas.drawLine(rc.left, rc.bottom - 1, rc.right, rc.bottom - 1, paint);
		}

		/**
		 * Alpha and color filters are ignored; the lines always use SEP_COLORS.
		 */
		@Override
		public void setAlpha(int alpha)
		{
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter)
		{
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.UNKNOWN;
		}
	}
}
