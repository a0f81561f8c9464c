/*
 * Stacks its children top to bottom. Each child is as wide as the container and as tall as its
 * percent of the container's height. Measure and layout compute the heights the same way, each
 * from the size it is given.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Vertical container that gives each item its percent of the container's height.
 */
public class PercentageViewContainer extends ViewGroup
{
	public static class PercentageViewItem extends View
	{
		private int percent = 0;

		public PercentageViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void setPercent(int percent)
		{
			this.percent = percent;
		}

		public int getPercent()
		{
			return percent;
		}
	}

	public PercentageViewContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
		{
			View v = getChildAt(i);
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getItemHeight(v, h), MeasureSpec.EXACTLY));
		}
		// The container takes the full size it is offered, whatever the children add up to.
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int y = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View v = getChildAt(i);
			// Integer division rounds down. At 1000 pixels, 33, 33 and 34 percent give 330, 330
			// and 340, while three 33s leave 10 pixels empty at the bottom. Percents that sum
			// above 100 push the last items past the bottom.
			int h = getItemHeight(v, b - t);
			v.layout(0, y, r - l, y + h);
			y += h;
		}
	}

	private int getItemHeight(View v, int h)
	{
		// Children that are not PercentageViewItem, and items left at percent 0, get no height.
		return (v instanceof PercentageViewItem) ? h * ((PercentageViewItem) v).getPercent() / 100 : 0;
	}
}
