package com.pelverio.utils;

import android.graphics.Bitmap;

/**
 * Values the screens hand on to each other.
 */
public class CutPasteUtils {
	/** The crop result that the editor works on. */
	public static String gallaryPath;
	public static boolean isPathSelected, isGallary;
	/** The editor's snapshot of the cut-out, for the background screen. */
	public static Bitmap bmp;
}
