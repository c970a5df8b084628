package com.evdeto.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * The Volley image request built by ImageRequestVolleyFactory: decodes the image at url, scaled to
 * fit maxWidth x maxHeight, and hands the bitmap to listener (or the failure to errorListener).
 */
public class ImageRequestVolley extends ImageRequest {

	public ImageRequestVolley(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
			ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
		super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
	}
}
