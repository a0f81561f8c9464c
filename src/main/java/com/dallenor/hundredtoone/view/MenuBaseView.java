/*
 * Base for touchable menus that draw rows of images cut from one strip bitmap per row. The view is
 * split into a grid of one cell per image, and the images are scaled so that one fits a cell,
 * never above natural size. A press on ACTION_DOWN stores the row and index and redraws the cell
 * with its pressed image; ACTION_UP then reports it through onItemClick, and ACTION_UP or
 * ACTION_CANCEL clears it. Layout supports one or two rows of two or three images and reads sizes
 * from the first row.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class MenuBaseView extends PercentageViewContainer.PercentageViewItem
{
	private Paint paint = null;
	/**
	 * Both fields are -1 when nothing is pressed; they are set together on a press and cleared
	 * together on release or cancel.
	 */
	protected int selectedRowIdx = -1;
	protected int selectedImageIdx = -1;
	/**
	 * Every size, count and scale is read from the first row, so all rows must share the same
	 * image size and count.
	 */
	private ArrayList<MenuImagesRow> rows = new ArrayList<MenuImagesRow>();

	public MenuBaseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	public void addRow(MenuImagesRow row)
	{
		rows.add(row);
	}

	public void cleanUp()
	{
		// After this, drawImage skips the recycled bitmaps, so the view draws no images.
		for(MenuImagesRow r: rows) r.cleanUp();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float scale = getScale(w, h);
		int imageCenters[] = getImageCenters(w);
		for(int rown = 0; rown < rows.size(); rown++)
		{
			for(int i = 0; i < imageCenters.length; i++)
			{
				drawImage(canvas, rown, i, imageCenters[i], getRowCenterY(rown, h), scale);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Ends a press: on a release the pressed item, if any, is reported (a cancelled press is
		// not), then the selection is cleared and the view redrawn unpressed.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			if(event.getAction() == MotionEvent.ACTION_UP && selectedRowIdx != -1 && selectedImageIdx != -1)
			{
				onItemClick(selectedRowIdx, selectedImageIdx);
			}
			selectedRowIdx = -1;
			selectedImageIdx = -1;
			invalidate();
			return true;
		}

		// Hit testing uses whole grid cells rather than the scaled image rectangles, so a tap
		// beside an image still counts; a press outside every cell falls through to the
		// superclass.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int w = getWidth();
			int h = getHeight();
			for(int rown = 0; rown < rows.size(); rown++)
			{
				for(int i = 0; i < rows.get(rown).getImagesCount(); i++)
				{
					Rect rc = getClickableArea(rown, i, w, h);
					if(rc.contains((int)event.getX(), (int)event.getY()))
					{
						selectedRowIdx = rown;
						selectedImageIdx = i;
						invalidate();
						return true;
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Called only on ACTION_UP that follows a press inside a cell, with the row and image index of
	 * that cell.
	 */
	public abstract void onItemClick(int rowNum, int imgIdx);

	private void drawImage(Canvas canvas, int rown, int idx, int centerX, int centerY, float scale)
	{
		// The pressed variant of each image sits one image height below the normal one
		int imgYofs = 0;
		if(rown == selectedRowIdx && idx == selectedImageIdx)
		{
			imgYofs = rows.get(rown).getImgHeight();
		}

		int imgW = rows.get(rown).getImgWidth();
		int imgH = rows.get(rown).getImgHeight();
		int bmpIdx = rows.get(rown).getBitmapIdx(idx);

		// A strip holds the images side by side, imgW apart, with the normal states in the top
		// band and the pressed states in the band below it.
		Rect srcRect = new Rect(bmpIdx * imgW, imgYofs, (bmpIdx + 1) * imgW - 1, imgYofs + imgH - 1);
		Rect dstRect = getImagePosition(centerX, centerY, scale);

		Bitmap bmp = rows.get(rown).getBitmap();
		if(bmp != null && !bmp.isRecycled()) canvas.drawBitmap(bmp, srcRect, dstRect, paint);
	}

	protected Rect getImagePosition(int cx, int cy, float scale)
	{
		int imgW = rows.get(0).getImgWidth();
		int imgH = rows.get(0).getImgHeight();

		float newImgW = imgW * scale;
		float newImgH = imgH * scale;

		return new Rect((int)(cx - newImgW / 2f),
			(int)(cy - newImgH / 2f),
			(int)(cx + newImgW / 2f - 1f),
			(int)(cy + newImgH / 2f - 1f));
	}

	protected Rect getClickableArea(int rown, int idx, int w, int h)
	{
		// For w=800 and h=600 with three images in two rows the cells are 266x300, so index 1 in
		// row 1 covers (266,300)-(532,600).
		int cellW = w / rows.get(0).getImagesCount();
		int cellH = h / rows.size();
		return new Rect(idx * cellW, rown * cellH, (idx + 1) * cellW, (rown + 1) * cellH);
	}

	protected float getScale(int w, int h)
	{
		int cellW = w / rows.get(0).getImagesCount();
		int cellH = h / rows.size();
		// Returns 0 when w or h is 0, and otherwise at most 1; a 266x300 cell for 250x300 images
		// gives min(1.064, 1) = 1.
		return ScaleHelper.getScaleFactor(cellW, cellH, rows.get(0).getImgWidth(), rows.get(0).getImgHeight());
	}

	protected int getRowCenterY(int rown, int h)
	{
		int centerY;

		if(rows.size() == 1)
		{
			centerY = h / 2;
		}
		else if(rows.size() == 2)
		{
			// Two rows are centered at a quarter and three quarters of the height, 150 and 450 for
			// h=600.
			centerY = (rown == 0) ? ((int)(h / 4f)): ((int)(3f * h / 4f));
		}
		else throw new RuntimeException("Not implemented");

		return centerY;
	}

	protected int[] getImageCenters(int w)
	{
		int centers[];

		if(rows.size() == 0) centers = new int[0];
		else
		{
			if(rows.get(0).getImagesCount() == 3)
			{
				// For w=800, c is 150, giving centers 150, 400 and 650.
				int c = (int)(w * 0.1875f);
				centers = new int[] {c, w / 2, w - c};
			}
			else if(rows.get(0).getImagesCount() == 2)
			{
				int c = (int)(w * 0.25f);
				centers = new int[] {c, w - c};
			}
			else throw new RuntimeException("Unknown images count");
		}

		return centers;
	}

	public static class MenuImagesRow
	{
		private Bitmap bitmap;
		/**
		 * Maps a position in the row to a slot in the strip; the constructor maps each position to
		 * itself and remapImage can point it elsewhere. getBitmapIdx on an unmapped position
		 * throws NullPointerException on unboxing.
		 */
		private Map<Integer, Integer> imgIndexes = new HashMap<Integer, Integer>();
		private int imagesCount = 0;
		private int imgWidth = 0;
		private int imgHeight = 0;

		public MenuImagesRow(Context context, int bitmapRes, int w, int h, int imgsCount)
		{
			imagesCount = imgsCount;
			bitmap = BitmapHelper.loadRes(context.getResources(), bitmapRes);
			// imagesCount has to be set before this loop, because getImagesCount bounds it.
			for(int i = 0; i < getImagesCount(); i++) remapImage(i, i);
			imgWidth = w;
			imgHeight = h;
		}

		public Bitmap getBitmap() {return bitmap;}

		public void cleanUp()
		{
			if(bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
		}

		public void remapImage(int idx, int bitmapIdx)
		{
			imgIndexes.put(idx, bitmapIdx);
		}

		public int getBitmapIdx(int idx) {return imgIndexes.get(idx);}
		public int getImagesCount() {return imagesCount;}
		public int getImgWidth() {return imgWidth;}
		public int getImgHeight() {return imgHeight;}
	}
}
