/*
 * Renders a bitmap through a BitmapShader into a rounded rectangle that onBoundsChange recomputes
 * whenever the drawable is resized, and reports the bitmap's own size as its intrinsic size. Alpha
 * and color filter are applied through the one shared Paint.
 */
package com.evdeto.design;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with rounded corners of the given radius, inset by margin pixels on every side.
 */
public class RoundedDrawable extends Drawable {

	private final float radius;
	private final int margin;
	private final Bitmap bitmap;
	/**
	 * With CLAMP and no shader matrix, the bitmap is drawn unscaled from the canvas origin. Where
	 * the rectangle is larger than the bitmap, the bitmap's edge pixels are stretched outward.
	 */
	private final BitmapShader shader;
	private final Paint paint;
	private final RectF rect = new RectF();

	public RoundedDrawable(Bitmap bitmap, float radius, int margin) {
		this.bitmap = bitmap;
		this.radius = radius;
		this.margin = margin;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The rectangle is measured from 0,0 and not from bounds.left or bounds.top. For example,
		// bounds of 100x80 with margin 4 give a rectangle of (4,4) to (96,76).
		rect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);
	}

	@Override
	public void draw(Canvas canvas) {
		// Until onBoundsChange has run, rect is empty and nothing is drawn.
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the rounded corners leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
