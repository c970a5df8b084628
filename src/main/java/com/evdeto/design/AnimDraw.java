/*
 * Animates a fill between two cup images. Each frame paints the empty image and lays the bottom
 * lineToCrop rows of the full image over it, so the full image rises from the bottom. A Handler
 * runnable moves lineToCrop one row per tick and wraps it at the image height, and onDraw keeps
 * calling invalidate so the frames continue. In edit mode only the empty image is shown.
 */
package com.evdeto.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

public class AnimDraw extends ImageView {
	public AnimDraw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AnimDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimDraw(Context context) {
		super(context);
		init();
	}

	int startLine, endLine;
	Bitmap src0, src1, multiLayers, layer1;

	/**
	 * Milliseconds between ticks. It stays 0 until the first draw computes it, so a startAnim
	 * before then posts its first tick with no delay.
	 */
	double timeToLine = 0;

	int lineToCrop = 0;
	int maxLine = 0;
	Handler mHandler;

	public int getLineToCrop() {
		return lineToCrop;
	}

	public void setLineToCrop(int lineToCrop) {
		this.lineToCrop = lineToCrop;
	}

	public void startAnim() {
		lineToCrop = 0;
		mHandler.postDelayed(runnable, (int) timeToLine);
	}

	public void stopAnim() {
		mHandler.removeCallbacks(runnable);
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			lineToCrop++;
			// Wraps back to 0 after the last row, so the fill starts again from empty.
			lineToCrop %= maxLine;
			mHandler.postDelayed(runnable, (int) timeToLine);
		}
	};

	@Override
	public void onDraw(Canvas canvas) {
		drawMe(canvas);
	}

	private void init() {
		if (!isInEditMode()) {
			src0 = BitmapFactory.decodeResource(getResources(),
					R.drawable.emptycup);
			src1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.fullcup);
			Tools.Log("Height:", "" + src0.getHeight());
			maxLine = src0.getHeight();

			mHandler = new Handler();
		} else {
			setImageResource(R.drawable.emptycup);
		}
	}

	Bitmap src0Scaled = null, src1Scaled = null;

	private void drawMe(Canvas c) {
		if (!isInEditMode()) {

			if (src0Scaled == null) {
				src0Scaled = Bitmap.createScaledBitmap(src0, getWidth(),
						getHeight(), false);
				src1Scaled = Bitmap.createScaledBitmap(src1, getWidth(),
						getHeight(), false);

				multiLayers = Bitmap.createBitmap(src0Scaled.getWidth(),
						src0Scaled.getHeight(), src0Scaled.getConfig());

				// On the first draw maxLine becomes the scaled height, and timeToLine spreads the
				// configured seconds over that many rows: 5 seconds over 500 rows gives 10 ms per
				// row.
				maxLine = src0Scaled.getHeight();

				// milliseconds per line so the whole animation takes the configured time
				timeToLine = 1000.0 * getResources().getInteger(
						R.integer.time_to_anmation_seconds)
						/ maxLine;
			}

			if (lineToCrop < maxLine) {
				setScaleType(ScaleType.FIT_CENTER);
				// get the lines to crop
				startLine = src0Scaled.getHeight() - lineToCrop;
				endLine = lineToCrop;
				c.drawBitmap(src0Scaled, new Matrix(), null);

				if (lineToCrop > 0) {
					// Copies the bottom lineToCrop rows of the full image and draws them at the
					// same height. With 500 rows and lineToCrop 100, rows 400 to 499 are copied
					// and drawn at y 400.
					layer1 = Bitmap.createBitmap(src1Scaled, 0, startLine,
							src1Scaled.getWidth(), endLine);
					c.drawBitmap(layer1, 0, maxLine - lineToCrop, null);
				}
				setImageBitmap(multiLayers);

			}
			invalidate();
		}

	}
}
