/*
 * Wraps a tile image as a decoded Bitmap plus its compressed bytes. Built from bytes, it decodes
 * at once without density scaling and keeps those bytes. Built from a Bitmap, it creates PNG bytes
 * on the first getCompressed call and reuses them afterwards.
 */
package com.renvinor.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class TileBitmap {
	private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	static {
		// Turns off density scaling, so decoded tiles keep the pixel size stored in the data.
		decodeOptions.inScaled = false;
	}
	
	private final Bitmap bitmap;
	private byte[] compressedData;
	
	public TileBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public TileBitmap(byte[] compressedData) {
		this.compressedData = compressedData;
		// BitmapFactory returns null for bytes it cannot decode, so getBitmap may then return
		// null.
		this.bitmap = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length, decodeOptions);
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Synchronized so concurrent first calls compress only once; PNG is lossless, and the quality
	 * value does not affect it.
	 */
	public synchronized byte[] getCompressed() {
		if (compressedData == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();  
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			compressedData = out.toByteArray();
		}
		return compressedData;
	}
}
