/*
 * Drives the start screen through its flows and checks what it starts and what it writes. The
 * flows are the grid of the app's saved images, the camera and gallery paths through the cropper
 * to the editor, cancellations, opening a saved image, Back and resume. Each step reads the next
 * started Intent from the shadow activity and feeds results back with receiveResult, in the order
 * the screens would run. Files live under AppTestBase's storage, with the app's folder at
 * Pictures/<app name> and the temp photo at the root.
 */
package com.pelverio.autophotobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.pelverio.utils.CutPasteUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

public class CutPasteMainActivityTest extends AppTestBase {

	/**
	 * The same folder that CutPasteBackgroundThumbActivity.save() writes into, built from the app
	 * name in the same way.
	 */
	File folder() {
		return new File(storage, "Pictures/"
				+ RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}

	File temp() {
		return new File(storage, CutPasteMainActivity.TEMP_PHOTO_FILE_NAME);
	}

	/**
	 * Each call consumes one started Intent, so calls must follow the order in which the activity
	 * started them; it returns null once none are left.
	 */
	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * A crop request must name CropImage, point at the temp file and ask for a 4:5 aspect.
	 */
	static void assertCrop(Intent crop, File temp) {
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(temp.getPath(), crop.getStringExtra("image-path"));
		assertEquals(4, crop.getIntExtra("aspectX", 0));
		assertEquals(5, crop.getIntExtra("aspectY", 0));
	}

	@Test
	public void startScreenListsTheAppsImagesNewestFirst() throws Exception {
		// The old modified time makes new.jpg the newer file, so it must be at index 0. The DCIM
		// file is outside the app's folder and must not be counted, which leaves 2 items.
		picture(new File(folder(), "old.jpg"), 60, 60).setLastModified(1000000);
		File newer = picture(new File(folder(), "new.jpg"), 60, 60);
		picture(new File(storage, "DCIM/other.jpg"), 60, 60);
		CutPasteMainActivity activity = Robolectric.setupActivity(CutPasteMainActivity.class);
		assertEquals(3, activity.grid.getNumColumns());
		CutPasteMainImageAdapter adapter = (CutPasteMainImageAdapter) activity.grid.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals(newer.getPath(), adapter.getImagePath(0));
		// Position 1 is old.jpg, and its top-left pixel lies in the red half.
		ImageView thumb = (ImageView) adapter.getView(1, null, activity.grid);
		assertColour(RED, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(2, 2));
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		// Opening the screen leaves an empty temp photo file in place.
		assertTrue(temp().exists());
		assertEquals(0, temp().length());
		// Removing an item through the adapter also deletes its file.
		adapter.remove(0);
		assertFalse(newer.exists());
	}

	@Test
	public void cameraPictureIsCroppedAndOpenedInTheEditor() throws Exception {
		CutPasteMainActivity activity = Robolectric.setupActivity(CutPasteMainActivity.class);
		activity.btnCamera.performClick();
		Intent camera = next(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The host hands the camera the media store's Uri of the temp file
		assertEquals(MediaStore.scanFile(activity.getContentResolver(), temp()),
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writing the picture to the temp file before the result arrives plays the camera's part.
		picture(temp(), 100, 100);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = next(activity);
		assertCrop(crop, temp());

		ShadowActivity cropped = shadowOf(Robolectric.buildActivity(CropImage.class, crop)
				.create().get());
		assertEquals(Activity.RESULT_OK, cropped.getResultCode());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(temp().getPath(), size);
		// The cropper rewrites the temp file in place; 80 x 100 is the largest 4:5 area that fits
		// a 100 x 100 picture.
		assertEquals(80, size.outWidth);
		assertEquals(100, size.outHeight);

		// Feeding the cropper's own result back makes the start screen open the editor on the same
		// temp path and publish that path in CutPasteUtils.gallaryPath.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, cropped.getResultIntent());
		Intent editor = next(activity);
		assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(temp().getPath(), editor.getStringExtra("imgUri"));
		assertEquals(temp().getPath(), CutPasteUtils.gallaryPath);
	}

	@Test
	public void galleryPickIsReencodedAsJpegForTheCrop() throws Exception {
		// The picked PNG is then looked up in the media store by its _data path, to build the
		// content Uri a gallery would return.
		File picked = picture(new File(storage, "DCIM/picked.png"), 30, 40);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CutPasteMainActivity.class)
				.putExtra("btn", "gallery");
		CutPasteMainActivity activity = Robolectric.buildActivity(CutPasteMainActivity.class, start)
				.setup().get();
		Intent pick = next(activity);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, "_data = ?", new String[] { picked.getPath() }, null);
		row.moveToFirst();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0))));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(temp().getPath(), size);
		// The temp file must be a JPEG at the picked width of 30, even though a PNG was picked.
		assertEquals("image/jpeg", size.outMimeType);
		assertEquals(30, size.outWidth);
		assertCrop(next(activity), temp());
	}

	@Test
	public void cancelledPicksCropsWithoutPathAndMissingFilesOpenNothing() throws Exception {
		CutPasteMainActivity activity = Robolectric.setupActivity(CutPasteMainActivity.class);
		// A cancelled pick starts nothing, so the next next() call takes the camera Intent. The
		// camera's OK then starts the crop, and the crop's OK without a path starts nothing, which
		// leaves null.
		activity.btnGallery.performClick();
		shadowOf(activity).receiveResult(next(activity), Activity.RESULT_CANCELED, null);
		activity.btnCamera.performClick();
		shadowOf(activity).receiveResult(next(activity), Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(next(activity), Activity.RESULT_OK, new Intent());
		assertNull(next(activity));

		// An editor given a path that doesn't exist must finish itself once it has focus and the
		// queued work has run.
		Intent missing = new Intent(activity, PhotoEditorActivity.class)
				.putExtra("imgUri", new File(storage, "gone.jpg").getPath());
		ActivityController<PhotoEditorActivity> editor = Robolectric
				.buildActivity(PhotoEditorActivity.class, missing).setup().windowFocusChanged(true);
		idle();
		assertTrue(editor.get().isFinishing());
	}

	@Test
	public void gridThumbnailOpensThatImage() throws Exception {
		File saved = picture(new File(folder(), "saved.jpg"), 40, 50);
		CutPasteMainActivity activity = Robolectric.setupActivity(CutPasteMainActivity.class);
		// The click starts the viewer through the application, so the Intent is read from the
		// application's shadow rather than the activity's.
		activity.grid.getAdapter().getView(0, null, activity.grid).performClick();
		Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(saved.getPath(), view.getStringExtra("imgPath"));
		CutPasteImageViewActivity viewer = Robolectric.buildActivity(
				CutPasteImageViewActivity.class, view).setup().get();
		// decodeFile at screen size keeps the 40 x 50 picture whole: the sample size only doubles
		// while both halved sides would still reach the screen size.
		assertEquals(50, ((BitmapDrawable) viewer.ivImage.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void backDeletesTheTempPhotoAndFinishes() {
		CutPasteMainActivity activity = Robolectric.setupActivity(CutPasteMainActivity.class);
		activity.onBackPressed();
		// Back must delete the temp photo before finishing.
		assertFalse(temp().exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resumeClearsTheCacheFolder() throws Exception {
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop/part.jpg");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		// Set beforehand so the test can see resume reset it.
		CutPasteUtils.isPathSelected = true;
		Robolectric.setupActivity(CutPasteMainActivity.class);
		// Opening the screen runs deleteDir inline, so the crop subfolder and its file are gone
		// while the cache folder itself still exists and is empty.
		assertEquals(0, cached.getParentFile().getParentFile().list().length);
		assertFalse(CutPasteUtils.isPathSelected);
	}
}
