/*
 * Empty PercentageViewContainer item that only sets its percent to 3 when constructed.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.util.AttributeSet;

public class PaddingView3 extends PercentageViewContainer.PercentageViewItem
{
	public PaddingView3(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPercent(3);
	}
}
