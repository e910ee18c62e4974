/*
 * Shared base for the Robolectric tests. Before each test, external storage is mounted,
 * MediaStoreStandIn answers for the "media" authority, AsyncTasks run inline, and native graphics
 * make drawn and decoded pixels real. The static helpers build two-colour pictures, write them to
 * files, capture what a view draws and compare colours with the slack that JPEG needs. Subclasses
 * use storage as the root for every file they write.
 */
package com.pelverio.autophotobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.pelverio.host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Runs the app as its host would: storage mounted, the media store answering, real drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	/**
	 * Opaque ARGB colours used for the left and right halves of each test picture.
	 */
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
	File storage;

	@Before
	public void setUpHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Running each task on the calling thread makes AsyncTasks, such as the cache clean-up,
		// finish before the test's next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		storage = Environment.getExternalStorageDirectory();
	}

	static Bitmap halves(int width, int height, int left, int right) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(right);
		Canvas canvas = new Canvas(bitmap);
		// Clipping to the left half and drawing with SRC replaces those pixels outright, so a
		// TRANSPARENT left colour really leaves them transparent rather than blending over the
		// right colour.
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(left, PorterDuff.Mode.SRC);
		return bitmap;
	}

	/** Writes a picture, red on the left and blue on the right, as PNG or JPEG by its name. */
	static File picture(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			halves(width, height, RED, BLUE).compress(file.getName().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	static Bitmap drawn(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		// The bitmap takes the view's laid-out width and height, so the view must already have
		// been measured and laid out.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void idle() {
		// Runs the work queued on the main looper, such as work posted after a focus change.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** An opaque pixel close to the expected colour, as JPEG keeps it. */
	static void assertColour(int expected, int pixel) {
		assertEquals(255, Color.alpha(pixel));
		// A tolerance of under 30 per channel absorbs JPEG loss; for example, a stored 250, 3, 0
		// still matches RED.
		assertTrue(Math.abs(Color.red(expected) - Color.red(pixel)) < 30
				&& Math.abs(Color.green(expected) - Color.green(pixel)) < 30
				&& Math.abs(Color.blue(expected) - Color.blue(pixel)) < 30);
	}
}
