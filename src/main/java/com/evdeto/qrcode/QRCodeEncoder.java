/*
 * Renders a string as a QR code bitmap with ZXing, shrinking the requested size when the maximum
 * heap is small; set modules become opaque black pixels, the rest opaque white.
 */
package com.evdeto.qrcode;

import android.graphics.Bitmap;

import com.evdeto.apptools.Tools;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class QRCodeEncoder  { 

	
	public static Bitmap encodeAsBitmap(String str,int qrCodeDimension) throws WriterException {
		BitMatrix result;
		long mb=Runtime.getRuntime().maxMemory()/1000000;
		
		// scale the code down on devices with little memory
		int div;
		
		// Example: a 256 MB heap gives div 2, so a request of 800 becomes a 400-pixel code.
		if(mb>500)
			div=1;
		else if(mb>300)
			div=1;
		else if(mb>200)
			div=2;
		else
			div=4;
		
		qrCodeDimension=qrCodeDimension/div;
		try { 
			// Empty or null input is replaced by a fixed digit string; IllegalArgumentException
			// returns null, while WriterException propagates.
			str=Tools.isStringEmpty(str)?"1234567890":str;
			result = new MultiFormatWriter().encode(str,BarcodeFormat.QR_CODE, qrCodeDimension, qrCodeDimension, null); 
		} catch (IllegalArgumentException iae) {
			return null; 
		} 
		int w = result.getWidth(); 
		int h = result.getHeight(); 
		int[] pixels = new int[w * h]; 
		for (int y = 0; y < h; y++) { 
			int offset = y * w; 
			for (int x = 0; x < w; x++) { 
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF; 
			} 
		} 
		Bitmap bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h); 
		return bitmap; 
	} 

}
