/*
 * Sets a rounded, scaled image into an ImageView once the view tree has been laid out and real
 * sizes are known. The listener holds the content view, the ImageView id, the source drawable, the
 * corner radius and the margin. On the first layout pass it unregisters itself, looks up the
 * ImageView and turns the drawable into a Bitmap. It then scales that bitmap to the ImageView's
 * height and wraps it in a RoundedDrawable.
 */
package com.evdeto.design;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.evdeto.apptools.Tools;

public class RoundDrawableLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private static String TAG = RoundDrawableLayoutListener.class.getSimpleName();


	private int resourceImageId;
	private Drawable drawable;
	private float radius;
	private int margin;
	private View content;





	public RoundDrawableLayoutListener(View content, int resourceImageId,
			Drawable image, float radius, int margin) {
		super();
		this.content = content;
		this.resourceImageId = resourceImageId;
		this.drawable = image;
		this.radius = radius;
		this.margin = margin;
	}






	@Override
	public void onGlobalLayout() {
		// Removed first so later layout passes, including one caused by setting the new drawable
		// below, do not run this again.
		content.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		ImageView iv;
		iv = (ImageView) content.findViewById(resourceImageId);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;


		int ivWidth = iv.getWidth();
		int ivHeight = iv.getHeight();

		options.inJustDecodeBounds = false;
		
		// Clamps sizes to at least 1 because Bitmap.createScaledBitmap rejects zero or negative
		// dimensions, which an unmeasured view reports.
		ivWidth = ivWidth <= 0 ? 1 : ivWidth;
		ivHeight = ivHeight <= 0 ? 1 : ivHeight;

		Tools.Log(TAG, "onGlobalLayout width:"+ivWidth+" height:"+ivHeight);

		Bitmap bitmap = drawableToBitmap(drawable);
		if (bitmap != null){

			// The width is derived from the height rather than from the source's aspect ratio. For
			// example, height 100 gives (int)(162.0) = 162 by 100.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(ivHeight*1.62), ivHeight, true);

			iv.setImageDrawable(new RoundedDrawable(scaledBitmap, radius, margin));
		}

	}

	/**
	 * Returns a BitmapDrawable's own bitmap directly. Any other drawable is drawn into a new
	 * ARGB_8888 bitmap at its intrinsic size. The drawable must be non-null, and a drawable with
	 * no intrinsic size (-1) makes createBitmap throw.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}

		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;

	}



}
