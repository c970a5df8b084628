/*
 * Builds image requests that fetch a URL into a given ImageView, sized to the device's full
 * screen, center-cropped and decoded as RGB_565. Each request gets two listeners bound to the same
 * view: success sets the received bitmap, and failure sets the platform black color resource. The
 * factory itself is a lazily created shared instance.
 */
package com.evdeto.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ImageRequestVolleyFactory {

	static ImageRequestVolleyFactory instance = null;

	public static ImageRequestVolleyFactory getInstance() {
		if (instance == null) {
			instance = new ImageRequestVolleyFactory();
		}

		return instance;
	}

	protected ImageRequestVolleyFactory() {
	}

	public ImageRequestVolley CreateImageRequestVolley(String imageUrl,
			ImageView imageView) {
		// Resources.getSystem() gives the whole display's metrics in pixels, so every request uses
		// the screen size rather than the view's size.
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		int height = Resources.getSystem().getDisplayMetrics().heightPixels;

		return new ImageRequestVolley(imageUrl, new BitmapLoaderResponse(
				imageView), width, height, ImageView.ScaleType.CENTER_CROP,
				Bitmap.Config.RGB_565, new BitmapErrorLoaferResponse(imageView));
	}

	class BitmapLoaderResponse implements Response.Listener<Bitmap> {

		private final ImageView iv;

		public BitmapLoaderResponse(ImageView iv) {
			this.iv = iv;
		}

		@Override
		public void onResponse(Bitmap response) {
			this.iv.setImageBitmap(response);

		}
	}

	class BitmapErrorLoaferResponse implements Response.ErrorListener {

		private final ImageView iv;

		public BitmapErrorLoaferResponse(ImageView iv) {
			this.iv = iv;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			this.iv.setImageResource(android.R.color.black);

		}
	}

}
