/*
 * Draws a main menu of two rows of three image buttons, each with a caption of one or two lines,
 * and passes a tap to a MainMenuListener. The base class draws the images, tracks the pressed cell
 * and calls onItemClick on release, which picks a listener method by row and index. onDraw then
 * adds a grid of two-pixel lines and writes each caption over its image. The caption size is found
 * from the scale the base class gives the images. The pressed cell is drawn with the active
 * caption and shadow colors.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.dallenor.hundredtoone.R;

import java.util.HashMap;
import java.util.Map;

public class MainMenu extends MenuBaseView
{
	/**
	 * Drawing both colors on adjacent pixels gives every grid line a width of two pixels, with the
	 * first color on the top or left pixel; onDraw also uses COLORS.length to inset the vertical
	 * lines from the top and bottom edges.
	 */
	private static final int[] COLORS =
	{
		0xEB0F467C,
		0x7400CCFF
	};

	private static final int COLOR_FONT_ACTIVE = 0xFFFFFF00;
	private static final int COLOR_FONT_INACTIVE = 0xFFFEFEFE;
	private static final int COLOR_SHADOW_ACTIVE = 0xFF0F467C;
	private static final int COLOR_SHADOW_INACTIVE = 0xFF0F467C;
	private static final int IMG_WIDTH = 250;
	private static final int IMG_HEIGHT = 300;
	/**
	 * Distance from an image's bottom edge up to the first caption baseline, in unscaled image
	 * pixels; it is multiplied by the same scale as the images.
	 */
	private static final int TEXT_HEIGHT = 90;
	private static final String[] PLAY = {"Играть"};
	private static final String[] PROPOUNDS = {"Предложить", "вопрос"};
	private static final String[] SURVEYS = {"Опросы"};
	private static final String[] NOMINATIONS = {"Номинации"};
	private static final String[] BUY_EXTENSIONS = {"Подписки и", "дополнения"};
	private static final String[] ANSWERS = {"Ответы"};

	private Paint paint;
	private Paint textPaint;
	private MainMenuListener listener = null;
	/**
	 * Captions keyed by row, then by image index, each from 0; onDraw walks keys 0 to size-1, so
	 * the keys must stay contiguous, and each array element is drawn as its own line.
	 */
	private Map<Integer, Map<Integer, String[]>> buttons = new HashMap<Integer, Map<Integer, String[]>>();

	public interface MainMenuListener
	{
		void onPlayClick();
		void onPropoundClick();
		void onSurveysClick();
		void onNominationsClick();
		void onBuyExtensionsClick();
		void onGameAnswers();
	}

	public MainMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPercent(46);
		// The base class sizes and positions every row from the first one, so both strips need the
		// same 250x300 cell size and three images.
		addRow(new MenuImagesRow(context, R.drawable.buttons_main_1, IMG_WIDTH, IMG_HEIGHT, 3));
		addRow(new MenuImagesRow(context, R.drawable.buttons_main_2, IMG_WIDTH, IMG_HEIGHT, 3));

		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setDither(true);

		Map<Integer, String[]> r1 = new HashMap<Integer, String[]>();
		r1.put(0, PLAY);
		r1.put(1, PROPOUNDS);
		r1.put(2, SURVEYS);

		Map<Integer, String[]> r2 = new HashMap<Integer, String[]>();
		r2.put(0, NOMINATIONS);
		r2.put(1, BUY_EXTENSIONS);
		r2.put(2, ANSWERS);

		buttons.put(0, r1);
		buttons.put(1, r2);
	}

	public void setListener(MainMenuListener l) {listener = l;}

	@Override
	public void onItemClick(int rowNum, int imgIdx)
	{
		if(listener != null)
		{
			if(rowNum == 0)
			{
				switch(imgIdx)
				{
					case 0:
					{
						listener.onPlayClick();
						break;
					}

					case 1:
					{
						listener.onPropoundClick();
						break;
					}

					case 2:
					{
						listener.onSurveysClick();
						break;
					}
				}
			}

			if(rowNum == 1)
			{
				switch(imgIdx)
				{
					case 0:
					{
						listener.onNominationsClick();
						break;
					}

					case 1:
					{
						listener.onBuyExtensionsClick();
						break;
					}

					case 2:
					{
						listener.onGameAnswers();
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// b keeps the two-pixel bottom line inside the view, and the vertical lines run from y=2
		// down to b.
		int b = h - COLORS.length;
		verticalLine(canvas, w / 3, COLORS.length, b);
		verticalLine(canvas, w - w / 3, COLORS.length, b);

		float scale = getScale(w, h);
		int imageCenters[] = getImageCenters(w);

		// Grid lines extend symmetrically beyond the outer image columns
		int l = imageCenters[0] - (w / 3 - imageCenters[0]);
		// For w=800 the centers are 150, 400 and 650 and w/3 is 266, so l=150-116=34 and
		// r=650+116=766, a 34-pixel margin on each side.
		int r = imageCenters[2] + (imageCenters[2] - (w - w / 3));

		horizontalLine(canvas, 1, l, r);
		horizontalLine(canvas, h / 2, l, r);
		horizontalLine(canvas, b, l, r);

		// Captions must fit a box one image wide and 45 scaled pixels high; every caption is
		// measured at that text size with horizontal scale 1, and the factor found is applied only
		// to the glyph width.
		int tw = (int)(IMG_WIDTH * scale);
		int th = (int)(45f * scale);
		textPaint.setShadowLayer(1.f, 0.f, -1.f, COLOR_SHADOW_INACTIVE);
		textPaint.setTextSize(th);
		textPaint.setTextScaleX(1.f);
		float k = getTextScale(textPaint, tw, th);
		textPaint.setTextScaleX(k);

		for(int rown = 0; rown < buttons.keySet().size(); rown++)
		{
			Map<Integer, String[]> row = buttons.get(rown);
			for(int idx = 0; idx < row.keySet().size(); idx++)
			{
				String str[] = row.get(idx);

				// The pressed button's caption uses the active color, matching the pressed image
				// the base class draws beneath it.
				if(selectedRowIdx == rown && selectedImageIdx == idx)
				{
					textPaint.setColor(COLOR_FONT_ACTIVE);
					textPaint.setShadowLayer(2.f, 0.f, -1.f, COLOR_SHADOW_ACTIVE);
				}
				else
				{
					textPaint.setColor(COLOR_FONT_INACTIVE);
					textPaint.setShadowLayer(2.f, 0.f, -1.f, COLOR_SHADOW_INACTIVE);
				}

				Rect imgPosRect = getImagePosition(imageCenters[idx], getRowCenterY(rown, h), scale);

				int yoff = 0;
				for(String line: str)
				{
					Rect bounds = new Rect();
					textPaint.getTextBounds(line, 0, line.length(), bounds);
					int textX = imageCenters[idx] - (int)(bounds.width() / 2f);
					int textY = yoff + (imgPosRect.bottom - (int)(TEXT_HEIGHT * scale));
					canvas.drawText(line, textX, textY, textPaint);
					yoff += (int)(45f * scale);
				}
			}
		}
	}

	private void horizontalLine(Canvas canvas, int y, int left, int right)
	{
		for(int i = 0; i < COLORS.length; i++)
		{
			paint.setColor(COLORS[i]);
			canvas.drawLine(left, y + i, right, y + i, paint);
		}
	}

	private void verticalLine(Canvas canvas, int x, int top, int bottom)
	{
		for(int i = 0; i < COLORS.length; i++)
		{
			paint.setColor(COLORS[i]);
			canvas.drawLine(x + i, top, x + i, bottom, paint);
		}
	}

	// Scale factor that fits the widest and tallest button caption into the given box
	private float getTextScale(Paint p, int w, int h)
	{
		int textWidth = 0;
		int textHeight = 0;

		for(Integer i: buttons.keySet())
		{
			Map<Integer, String[]> row = buttons.get(i);
			for(Integer j: row.keySet())
			{
				String str[] = row.get(j);
				for(String line: str)
				{
					Rect bounds = new Rect();
					p.getTextBounds(line, 0, line.length(), bounds);
					if(bounds.width() > textWidth) textWidth = bounds.width();
					if(bounds.height() > textHeight) textHeight = bounds.height();
				}
			}
		}

		// ScaleHelper takes the smaller of the two ratios and caps it at 1, so a widest line of
		// 300 pixels in a 250-pixel box gives about 0.83, while captions that already fit keep 1.
		return ScaleHelper.getScaleFactor(w, h, textWidth, textHeight);
	}
}
