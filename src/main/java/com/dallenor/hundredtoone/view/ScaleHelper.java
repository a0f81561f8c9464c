package com.dallenor.hundredtoone.view;

public class ScaleHelper
{
	// Largest scale not above 1 that fits the given size into the available area
	public static float getScaleFactor(int availableWidth, int availableHeight, int fitWidth, int fitHeight)
	{
		float scale = 0f;
		// Zero available width or height returns 0; otherwise the smaller ratio wins, capped at 1.
		if(availableWidth != 0 && availableHeight != 0)
		{
			scale = (float)availableWidth / (float)fitWidth;
			float k = (float)availableHeight / (float)fitHeight;
			if(!(scale < k)) scale = k;
			if(scale > 1) scale = 1;
		}
		return scale;
	}
}
