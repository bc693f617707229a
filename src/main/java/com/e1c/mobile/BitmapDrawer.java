/*
 * Holds one image and draws it into a view-sized area using one of fourteen content modes. The
 * image may first be cropped to a padding rectangle and wrapped as a nine-patch. setBitmap must
 * run before draw2, because it sets drawable, isBitmap and drawWidth/drawHeight, which draw2 reads
 * to build the target rectangle. draw2 keeps a single cached bitmap, either a scaled copy or the
 * visible crop, and reuses it while its size still matches. The static Paint and Rect are shared
 * by every instance.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public final class BitmapDrawer
{
	/**
	 * draw2 uses this paint only when a color filter is given; it sets the filter and bitmap
	 * filtering on it each time, so those values carry over between calls and instances.
	 */
	public final static Paint paint = new Paint();
	public final static Rect tempRect = new Rect();

	/**
	 * These are the values of draw2's gravity argument. Any other value leaves tempRect unchanged
	 * before drawing.
	 */
	private static final int CONTENTMODE_SCALETOFILL = 0;
	private static final int CONTENTMODE_SCALETOFIT = 1;
	private static final int CONTENTMODE_SCALEASPECTFILL = 2;
	private static final int CONTENTMODE_CLAMP_CENTER = 3;
	private static final int CONTENTMODE_CLAMP_CENTER_TOP = 4;
	private static final int CONTENTMODE_CLAMP_CENTER_BOTTOM = 5;
	private static final int CONTENTMODE_CLAMP_MIDDLE_LEFT = 6;
	private static final int CONTENTMODE_CLAMP_MIDDLE_RIGHT = 7;
	private static final int CONTENTMODE_CLAMP_TOP_LEFT = 8;
	private static final int CONTENTMODE_CLAMP_TOP_RIGHT = 9;
	private static final int CONTENTMODE_CLAMP_BOTTOM_LEFT = 10;
	private static final int CONTENTMODE_CLAMP_BOTTOM_RIGHT = 11;
	private static final int CONTENTMODE_TILE = 12;
	private static final int CONTENTMODE_SCALETOBOTTOM = 13;

	static
	{
		paint.setDither(false); 
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * When this is non-null, setBitmap wraps the bitmap in a NinePatch built from this buffer's
	 * backing array, so the buffer has to be array-backed.
	 */
	public ByteBuffer patchData;
	/**
	 * Crop rectangle in bitmap pixels. right and bottom are edges, not insets: a rectangle equal
	 * to (0, 0, width, height) means no crop.
	 */
	public Rect padding;
	/**
	 * Size of the image after cropping, which draw2 treats as its natural size. These keep their
	 * old values when setBitmap receives null or an empty crop.
	 */
	public int drawWidth, drawHeight;

	/**
	 * Физическая отрисоваемая сущность.
	 * NinePatch или битмап, либо ничего.
	 */
	public Object drawable;

	/**
	 * Является ли <b>bitmap</b>'ом?
	 */
	public boolean isBitmap;

	/**
	 * setBitmap clears this. draw2 fills it with either a scaled copy or the visible part of the
	 * image, and drops it when the needed size changes.
	 */
	public Bitmap scaledCache;

	/**
	 * Задание нового изображения.
	 * При наличии padding или 9patch обрезает или оборачивает в 9patch
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap)
	{
		// сброс кэша
		scaledCache = null;

		// A null bitmap clears drawable, and draw2 then returns without drawing.
		if (bitmap != null)
		{
			// обработка отступов
			if (padding != null
				// если рисуемое изображение не равно исходному изображению 
				&& (padding.left != 0 || padding.top != 0 || padding.right != bitmap.getWidth() || padding.bottom != bitmap.getHeight()))
			{
				// как минимум исправляем выход за границы

				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();

				// обрезаем по границам битмапа
				int right = Math.min(padding.right, bitmapWidth);
				int bottom = Math.min(padding.bottom, bitmapHeight);

				// left and top are clamped into 0..right and 0..bottom, so the crop can be empty
				// but never negative. E.g. padding (−5, 2, 120, 50) on a 100×40 bitmap gives left
				// 0, top 2, right 100, bottom 40, a 100×38 crop.
				int left = Math.min(Math.max(0, padding.left), right);
				int top = Math.min(Math.max(0, padding.top), bottom);

				int patchWidth = right - left;
				int patchHeight = bottom - top;

				// An empty crop leaves nothing to draw. drawWidth, drawHeight and isBitmap are not
				// touched on this path.
				if (patchWidth <= 0 || patchHeight <= 0)
				{
					drawable = null;
					return;
				}

				// Cropped
				bitmap = Bitmap.createBitmap(bitmap, left, top, patchWidth, patchHeight);
			}

			/// обработка 9patch
			if (patchData != null)
			{
				// isBitmap tells draw2 which cast to use, Bitmap or NinePatch.
				drawable = new NinePatch(bitmap, patchData.array(), null);
				isBitmap = false;
			}
			else
			{
				drawable = bitmap;
				isBitmap = true;
			}
			/// сохранение физических размеров
			drawWidth = bitmap.getWidth();
			drawHeight = bitmap.getHeight();
		}
		else
		{
			drawable = null;
		}
	}

	/**
	 * Отрисовка
	 * @param dc Canvas
	 * @param viewWidth
	 * @param viewHeight
	 * @param gravity
	 * @param colorFilter фильтр цвета
	 * @param slideUpY
	 */
	public void draw2(Canvas dc, int viewWidth, int viewHeight, int gravity, PorterDuffColorFilter colorFilter, int slideUpY)
	{
		Object drawable1 = drawable;
		// Returns early for a missing image or a view with no area; the ratio modes below divide
		// by drawWidth and drawHeight only after this check.
		if(drawable1 == null || viewWidth <= 0 || viewHeight <= 0)
			// нечего отобразить
			return;

		// The sizes are held as doubles so the scale ratios below are not cut by integer division.
		double viewWidthD = viewWidth, viewHeightD = viewHeight;

		int left, top, right, bottom;
		int drawWidth1 = drawWidth, drawHeight1 = drawHeight;

		Rect r = tempRect;

		/// расположение
		switch(gravity)
		{

		// растягиваем добела
		case CONTENTMODE_SCALETOFILL:
			left  = 0;
			top    = 0;
			right  = viewWidth;
			bottom = viewHeight;
			r.set(left, top, right, bottom);
			break;

		// вместить
		case CONTENTMODE_SCALETOFIT:
			{
				// вычисления
				double k = Math.min(viewWidthD / drawWidth1, viewHeightD / drawHeight1);
				// k is the smaller ratio, so the whole image fits and is centred. E.g. a 200×100
				// image in a 100×100 view gives k = 0.5 and the rectangle (0, 25, 100, 75).
				double drawWidthD = drawWidth1 * k, drawHeightD = k * drawHeight1;

				// координаты и обрезка
				left  = (int) Math.round((viewWidthD - drawWidthD) / 2);
				top    = (int) Math.round((viewHeightD - drawHeightD) / 2);
				right  = (int) Math.round((drawWidthD + viewWidthD) / 2);
				bottom = (int) Math.round((drawHeightD + viewHeightD) / 2);
				r.set(left, top, right, bottom);
			}
			break;

		// с обрезанием
		case CONTENTMODE_SCALEASPECTFILL:
			{
				// вычисления
				double k = Math.max(viewWidthD / drawWidth1, viewHeightD / drawHeight1);

				// k is the larger ratio, so the image covers the view and overhangs it. The same
				// 200×100 image in a 100×100 view gives k = 1 and the rectangle (−50, 0, 150,
				// 100).
				double drawWidthD = drawWidth1 * k, drawHeightD = k * drawHeight1;

				// координаты без обрезки
				left  = (int) Math.round((viewWidthD - drawWidthD) / 2);
				top    = (int) Math.round((viewHeightD - drawHeightD) / 2);
				right  = (int) Math.round((drawWidthD + viewWidthD) / 2);
				bottom = (int) Math.round((drawHeightD + viewHeightD) / 2);
				r.set(left, top, right, bottom);
			}
			break;

		// обрезать
		case CONTENTMODE_CLAMP_CENTER:
			{
				// Natural size, centred. An image larger than the view gets negative left or top
				// and is cut on both sides. Halves are rounded up, e.g. (101 − 50) / 2.0 = 25.5
				// becomes 26.
				left = (int) Math.round((viewWidth - drawWidth1) / 2.0);
				top = (int) Math.round((viewHeight - drawHeight1) / 2.0);
				right  = left      + drawWidth1;
				bottom = top    + drawHeight1;
				r.set(left, top, right, bottom);
			}
			break;

		// The clamp modes keep the natural size and differ only in the anchor. Left and top use 0,
		// right and bottom use view size minus image size, and centre uses half the difference.
		case CONTENTMODE_CLAMP_CENTER_TOP:
			{
				left = (int) Math.round((viewWidth - drawWidth1) / 2.0);
				top = 0;
				right  = left + drawWidth1;
				bottom = top + drawHeight1;
				r.set(left, top, right, bottom);
			}
			break;

		case CONTENTMODE_CLAMP_CENTER_BOTTOM:
			{
				left = (int) Math.round((viewWidth - drawWidth1) / 2.0);
				top = viewHeight - drawHeight1;
				right  = left + drawWidth1;
				bottom = top + drawHeight1;
				r.set(left, top, right, bottom);
			}
			break;

		case CONTENTMODE_CLAMP_MIDDLE_LEFT:
			{
				left = 0;
				top = (int) Math.round((viewHeight - drawHeight1) / 2.0);
				right  = left + drawWidth1;
				bottom = top + drawHeight1;
				r.set(left, top, right, bottom);
			}
			break;

		case CONTENTMODE_CLAMP_MIDDLE_RIGHT:
			{
				left = viewWidth - drawWidth1;
				top = (int) Math.round((viewHeight - drawHeight1) / 2.0);
				right  = left + drawWidth1;
				bottom = top + drawHeight1;
				r.set(left, top, right, bottom);
			}
			break;

		case CONTENTMODE_CLAMP_TOP_LEFT:
			{
				left = 0;
				top = 0;
				right  = left + drawWidth1;
				bottom = top + drawHeight1;
				r.set(left, top, right, bottom);
			}
			break;

		case CONTENTMODE_CLAMP_BOTTOM_LEFT:
			{
				left = 0;
				top = viewHeight - drawHeight1;
				right  = left + drawWidth1;
				bottom = top + drawHeight1;

				r.set(left, top, right, bottom);
			}
			break;

		case CONTENTMODE_CLAMP_TOP_RIGHT:
			{
				left = viewWidth - drawWidth1;
				top = 0;
				right  = left + drawWidth1;
				bottom = top + drawHeight1;

				r.set(left, top, right, bottom);
			}
			break;

		case CONTENTMODE_CLAMP_BOTTOM_RIGHT:
			{
				left = viewWidth - drawWidth1;
				top = viewHeight - drawHeight1;
				right  = left + drawWidth1;
				bottom = top + drawHeight1;

				r.set(left, top, right, bottom);
			}
			break;

		// Tiling builds no rectangle here; the drawing loop below sets each tile's position.
		case CONTENTMODE_TILE:
			break;

		case CONTENTMODE_SCALETOBOTTOM:
			{
				// вычисления
				double k = Math.max(viewWidthD / drawWidth1, viewHeightD / drawHeight1);
				double drawWidthD = drawWidth1 * k, drawHeightD = k * drawHeight1;

				// координаты и обрезка прикрепляетася к низу
				left  = (int) Math.round((viewWidthD - drawWidthD) / 2.0);
				// Like aspect fill, but the bottom is pinned to the view, so any vertical overflow
				// is cut at the top. A 100×200 image in a 100×100 view gives k = 1 and the
				// rectangle (0, −100, 100, 100).
				top    = (int) Math.round(viewHeightD - drawHeightD);
				right  = (int) Math.round((drawWidthD + viewWidthD) / 2.0);
				bottom = viewHeight;

				r.set(left, top, right, bottom);
			}
			break;

		default:
			break;
		}

		// The shared paint is used only with a color filter. Without one, bitmaps are drawn with a
		// null paint.
		Paint actualPaint;
		if (colorFilter != null)
		{
			(actualPaint = paint).setColorFilter(colorFilter);

			if (isBitmap)
				actualPaint.setFilterBitmap(true);
			else
			{
				// A nine-patch takes the paint through setPaint rather than per draw call, and
				// bitmap filtering is turned off for it.
				actualPaint.setFilterBitmap(false);
				((NinePatch) drawable1).setPaint(actualPaint);
			}
		}
		else
		{
			// Setting the nine-patch's paint to null removes any filter left on it by an earlier
			// call.
			actualPaint = null;
			// a nine-patch given the shared paint earlier must not keep another view's filter
			if (!isBitmap)
				((NinePatch) drawable1).setPaint(null);
		}

		/// отрисовка
		// отдельная специфика тайлинга
		if (gravity == CONTENTMODE_TILE)
		{
			int x = 0, y = 0;
			// Tiles start at slideUpY on both axes and run until they pass the view size shifted
			// by that same amount. E.g. a 100×100 view, 40 px tiles and slideUpY 0 place tiles at
			// 0, 40 and 80 on each axis.
			for(y = slideUpY; y < viewHeightD + slideUpY; y += drawHeight1)
			{
				for(x = slideUpY; x < viewWidthD + slideUpY; x += drawWidth1)
				{
					if (isBitmap)
						dc.drawBitmap((Bitmap) drawable1, x, y, actualPaint);
					else
					{
						r.set(x, y, x + drawWidth1, y + drawHeight1);
						((NinePatch) drawable1).draw(dc, r);
					}
				}
			}
		}
		else if (r.isEmpty())
		{
			// nothing to draw
		}
		else
		{
			// slideUpY shifts the rectangle on both axes after the empty check, so it moves the
			// image without resizing it.
			r.offset(slideUpY, slideUpY);

			if (isBitmap)
			{
				// When the rectangle's size differs from the image, a scaled copy is drawn from
				// scaledCache, which is rebuilt only when the rectangle's size changes.
				int r_width = r.width();
				int r_height = r.height();
				// только если drawable is Bitmap
				// кэшируем скалированный битмап
				if (drawWidth1 != r_width || drawHeight1 != r_height)
				{
					// изменились размеры целевой области отрисовки?
					if (scaledCache != null 
						&&
							(
							scaledCache.getWidth() != r_width 
							|| scaledCache.getHeight() != r_height
							)
						)
					{
						// сбрасываем кэш
						scaledCache = null;
					}

					// Any Exception from scaling or drawing is printed, and nothing is drawn for
					// this call.
					try
					{
						if (scaledCache == null)
						{
							// можем проскалировать битмап сейчас
							scaledCache = Bitmap.createScaledBitmap((Bitmap) drawable1, r_width, r_height, true);
						}

						dc.drawBitmap(scaledCache, r.left, r.top, actualPaint);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else if (r_width > viewWidth && r_height > viewHeight)
				{
					// кэшируем видимую часть битмапа
					left = Math.max(r.left, 0);
					// The image is at natural size but larger than the view in both directions, so
					// only the visible part is cut out and cached. E.g. r at (−50, −20) in a
					// 100×80 view crops a 100×80 piece starting at (50, 20) and draws it at (0,
					// 0).
					top = Math.max(r.top, 0);

					if (scaledCache != null 
						&&
							(
							scaledCache.getWidth() != viewWidth - left
							|| scaledCache.getHeight() != viewHeight - top
							)
						)
					{
						scaledCache = null;
					}

					try
					{
						// Skipped when the image starts at or past the view's right or bottom
						// edge, since the crop size would not be positive.
						if (scaledCache == null && viewWidth > left && viewHeight > top)
						{
							scaledCache = Bitmap.createBitmap((Bitmap) drawable1, left - r.left, top - r.top, viewWidth - left, viewHeight - top);
						}

						if (scaledCache != null) 
							dc.drawBitmap(scaledCache, left, top, actualPaint);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else
					// без скалирования
					dc.drawBitmap((Bitmap) drawable1, r.left, r.top, actualPaint);
			}
			else
				// отрисовка NinePatch без кэширования
				((NinePatch) drawable1).draw(dc, r);
		}
	}
}
