package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dallenor.hundredtoone.R;
import com.dallenor.hundredtoone.data.Answer;

import java.util.ArrayList;

/**
 * GameBoardView shows a list of answers on current question
 */
public class GameBoardView extends View {
	private static final int IMG_HEIGHT = 100; // image bg has 100 px height
	private static final int SEP_HEIGHT = 20; // separator height is 20 px
	private static final int TEXT_HEIGHT = 40; // shown answers text size
	private static final int TEXT_HEIGHT_CLOSED = 50; // shown closed numbers text size
	private static final int LINE_PADDING = 30; // padding for text
	private static final int ANSWER_TEXT_COLOR = 0xFFFEFEFE;
	private static final int HIGHLIGHT_TEXT_COLOR = 0xFFFFFF00; // color for highlighted answer text
	private static final int CLOSED_TEXT_COLOR = 0xFF990000;
	private static final int SHADOW_TEXT_COLOR = 0xFF1F1F79;
	private Bitmap bmp = null;
	private Paint paint = null;
	private ArrayList<Answer> answers;
	private ArrayList<Boolean> highlights;
	
	/**
	 * Class constructor
	 * @param context context
	 * @param attrs xml attributes
	 */
	public GameBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		answers = new ArrayList<Answer>();
		highlights = new ArrayList<Boolean>();
		
        bmp = BitmapHelper.loadRes(context.getResources(), R.drawable.imgs_board);
        paint = new Paint( Paint.FILTER_BITMAP_FLAG );
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
	}

	/**
     * Should be called by context once object is no longer needed
     */
    public void cleanUp() {
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
    }
    
    /**
     * Resets the board for a new question
     * @param count number of answers
     */
    public void setAnswersCount(int count) {
    	// empty board is shown
    	answers.clear();
    	highlights.clear();
    	for (int i = 0; i < count; i++) {
    		answers.add(null);
    		highlights.add(null);
    	}
    	invalidate();
    }
    
    /**
     * Opens the answer at the specified index
     * @param idx answer index
     * @param answer specified answer
     */
    public void setOpenedRow(int idx, Answer answer) {
    	// idx must lie within the count from the last setAnswersCount, or set throws
    	// IndexOutOfBoundsException. The list size never changes here.
    	answers.set(idx, answer);
    	invalidate();
    }
    
    /**
     * Highlights answer text
     * @param idx answer index
     */
    public void setHighlight(int idx) {
    	// A highlight stays until the next setAnswersCount; there is no way to unset it.
    	highlights.set(idx, true);
    	invalidate();
    }
    
    /**
     * Helper method for finding answer position by answer id
     * @param answerId specified answer id
     * @return position or -1 if no such answer is found
     */
    public int findAnswer(int answerId) {
    	// Closed rows are skipped but still counted, so the result matches the index used by
    	// setOpenedRow.
    	int idx = 0;
    	
    	for (Answer answer : answers) {
    		if (answer != null) {
    			if (answer.getId() == answerId)
    				return idx;
    		}
    		idx++;
    	}
    	return -1;
    }
   
    /**
     * Helper method for calculating visually answer position 
     * @param idx answer index
     * @return answer position
     */
    public Rect getAnswerRowPosition(int idx) {
        int w = getWidth();
   		float scale = getScale(w);
    	// The band includes the separator. At scale 1, row 2 spans y 240 to 360.
    	return new Rect(0, (int)(scale * (IMG_HEIGHT + SEP_HEIGHT) * idx), w, (int)(scale * (IMG_HEIGHT + SEP_HEIGHT) * (idx+1)));
    }
    
    /**
     * Main method which draws entire board.
     * Each row is drawn either in a closed or in an opened state
     */
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (bmp != null) {
			float scale = getScale(getWidth());
			int yoffset = 0;
			// draw all answers
			for (int i = 0; i < answers.size();i++) {
				Answer answer = answers.get(i);
				// Shadow and typeface are reset for each row because both row painters change the
				// shared paint.
				paint.setShadowLayer(0, 0, 0, 0);
				paint.setTypeface(Typeface.DEFAULT);
				// An answer with null text is also drawn as a closed row.
				if (answer == null || answer.getText() == null) { // draw answer number bg
					drawClosedRow(canvas, scale, yoffset, i);
				}
				else { // draw opened answer
					drawOpenedRow(canvas, scale, yoffset, answer, i);
				}
				// Each step is truncated separately, so for a fractional scale this offset can
				// drift a pixel from getAnswerRowPosition, which truncates the product.
				yoffset += (int)(scale * (IMG_HEIGHT + SEP_HEIGHT));
			}
		}
	}

    /**
     * Helper method for drawing board in a closed state
     */
	private void drawClosedRow(Canvas canvas, float scale, int y, int idx) {
		// Slice 1 of the sheet is the closed background and slice 0 is the opened one.
		drawBitmap(canvas, scale, y, 1);
		
		float h = scale * IMG_HEIGHT;
		float centerX = getWidth() / 2;
		float centerY = y + h / 2;
		
		paint.setColor(CLOSED_TEXT_COLOR);
		float textSize = TEXT_HEIGHT_CLOSED * scale;
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Row numbers are shown starting from 1.
		String itemText = String.format("%d", idx + 1);
		Rect rc = new Rect();
		paint.getTextBounds(itemText, 0, itemText.length(), rc);
		// Placing the baseline half the text height below centre centres the digits vertically.
		canvas.drawText(itemText, centerX - rc.width() / 2, rc.height() / 2 + centerY, paint);		
	}
	
	/**
	 * Helper method for drawing board in an opened state
	 */
	private void drawOpenedRow(Canvas canvas, float scale, int y, Answer answer, int idx) {
		drawBitmap(canvas, scale, y, 0);
		
		int w = (int)(scale * bmp.getWidth());
		int h = (int)(scale * (IMG_HEIGHT));
		int centerY = y + h / 2;
		int centerX = getWidth() / 2;
		int rightPadding = (int)(scale * LINE_PADDING);
		
		paint.setShadowLayer(2, 0, -1, SHADOW_TEXT_COLOR);
		paint.setColor(ANSWER_TEXT_COLOR);
		// Any non-null highlight entry turns the text yellow.
		if (highlights.get(idx) != null)
			paint.setColor(HIGHLIGHT_TEXT_COLOR);
		int textSize = (int)(TEXT_HEIGHT * scale);
		paint.setTextSize(textSize);
		
		// draw answer points
		String pointsStr = String.format("%d", answer.getPoints());
		Rect rc = new Rect();
		paint.getTextBounds(pointsStr, 0, pointsStr.length(), rc);
		// Points are right-aligned inside the background, padding from its right edge.
		canvas.drawText(pointsStr, centerX + w / 2 - rc.width() - rightPadding, rc.height() / 2 + centerY, paint);
	
		// draw answer text
		int maxTextSize = (int)((bmp.getWidth() - 90) * scale) - rc.width();
		String text = answer.getText();
		text = text.toUpperCase().replace("/", " / ");
		text = limitateTextLength(text, paint, maxTextSize);
		// The points string is measured here, so the answer text uses the same baseline as the
		// points.
		paint.getTextBounds(pointsStr, 0, pointsStr.length(), rc);
		canvas.drawText(text, centerX - w / 2 + rightPadding, rc.height() / 2 + centerY, paint);
	}

	/**
	 * Helper method for drawing bitmap which is used for a background of the closed/opened row view
	 * @param canvas
	 * @param scale scale factor
	 * @param y y vertical position
	 * @param idx how many times to add img height (100 px) to src bitmap's Y (being used to show correct bitmap slice)
	 */
	private void drawBitmap(Canvas canvas, float scale, int y, int idx) {
		// Selects the slice at idx * 100 px. For example, idx 1 takes rows 100 to 200.
		Rect src = new Rect(0, idx*IMG_HEIGHT, bmp.getWidth() - 1, (idx+1)*IMG_HEIGHT);
		int w = (int)(scale * bmp.getWidth());
		int h = (int)(scale * (IMG_HEIGHT));
		int centerX = getWidth() / 2;
		Rect dst = new Rect(centerX - w / 2, y, centerX + w / 2 - 1, y + h);
		canvas.drawBitmap(bmp, src, dst, paint);
	}
	
	/**
	 * Helper method for making resulting text length less than specified
	 * @param text text to limitate
	 * @param paint paint
	 * @param maxWidth maximum text length (in pixels)
	 * @return modified text
	 */
	private String limitateTextLength(String text, Paint paint, int maxWidth) {
		Rect rc = new Rect();
		String ret = text;
		paint.getTextBounds(ret, 0, ret.length(), rc);
		// Each pass drops 4 characters and appends "...", so after the first pass one visible
		// character goes per pass. For example, "ABCDEFGH" becomes "ABCD..." and then "ABC...".
		// Text of 4 characters or fewer, or a negative maxWidth, ends as "".
		while (rc.width() > maxWidth) {
			if (ret.length() <= 4) {
				ret = "";
				break;
			}
			ret = ret.substring(0, ret.length() - 4);
			ret = String.format("%s...", ret);
			paint.getTextBounds(ret, 0, ret.length(), rc);
		}
		
		return ret;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		float scale = getScale(w);
		// Height is rows times 120 px, scaled. Five answers at scale 1 give 600 px.
		setMeasuredDimension(w, (int)(scale * (IMG_HEIGHT + SEP_HEIGHT) * answers.size()));
	}

	/**
	 * Helper method which returns scale factor for a specified screen width
	 * @param width screen width
	 * @return scale factor
	 */
	private float getScale(int width) {
		// The fallback lets measuring and row positions work after cleanUp has recycled the
		// bitmap.
		int bmpWidth = 757; // fallback value
		if (bmp != null && bmp.isRecycled() == false)
			bmpWidth = bmp.getWidth();
		
		return ScaleHelper.getScaleFactor(width, IMG_HEIGHT, bmpWidth, IMG_HEIGHT);
	}	
}
