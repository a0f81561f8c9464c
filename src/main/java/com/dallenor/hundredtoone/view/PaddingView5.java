/*
 * Empty PercentageViewContainer item that only sets its percent to 5 when constructed.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.util.AttributeSet;

public class PaddingView5 extends PercentageViewContainer.PercentageViewItem
{
	public PaddingView5(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPercent(5);
	}
}
