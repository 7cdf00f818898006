/*
 * Estimates a bitmap's pixel memory as row bytes times height, e.g. 400 × 100 = 40000.
 */
package com.renverex.mobilebanking.util;

import android.graphics.Bitmap;

public class BitmapUtils {
	public static long getSizeInBytes(Bitmap image) {
		return image.getRowBytes() * image.getHeight();
	}
}
