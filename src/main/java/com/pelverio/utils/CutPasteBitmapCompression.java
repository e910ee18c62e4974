package com.pelverio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Decodes pictures at about the size they are shown at, and turns them upright.
 */
public class CutPasteBitmapCompression {

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least
	 * reqWidth x reqHeight; null when the file can't be read as a picture.
	 */
	public static Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		int scale = 1;
		while (o.outWidth / (scale * 2) >= reqWidth
				&& o.outHeight / (scale * 2) >= reqHeight) {
			scale *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
	}

	/**
	 * Rotates the bitmap by the EXIF orientation of the file it came from. A file without
	 * orientation, or one that can't be read, leaves the bitmap as it is.
	 */
	public static Bitmap adjustImageOrientation(File f, Bitmap image) {
		int degrees = 0;
		try {
			switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degrees == 0) {
			return image;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(),
				image.getHeight(), matrix, true);
	}
}
