/*
 * Exercises the editor and the background screen on real pixels. open() starts PhotoEditorActivity
 * on a file, gives it window focus and runs queued work, after which the first child of llDraw is
 * the DrawingCutView. Touches go through dispatchTouchEvent, and results are checked by drawing
 * the view into a bitmap. The tests cover orientation, the tap cut with undo and redo, the manual
 * brush with its two bars, handing on the cut-out, saving over a background, and Back.
 */
package com.pelverio.autophotobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;

import com.pelverio.gesturedraw.DrawingCutView;
import com.pelverio.utils.CutPasteUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class PhotoEditorActivityTest extends AppTestBase {
	PhotoEditorActivity editor;
	DrawingCutView view;

	void open(File file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
				.putExtra("imgUri", file.getPath());
		// The picture loads only after focus arrives, so the view exists only after
		// windowFocusChanged(true) and idle().
		editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup()
				.windowFocusChanged(true).get();
		idle();
		view = (DrawingCutView) editor.llDraw.getChildAt(0);
	}

	static void touch(View view, int action, int x, int y) {
		// Uses down and event times of 0 and no meta state; DrawingCutView reads only the action
		// and the position.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void editorShowsThePictureUpright() throws Exception {
		File file = picture(new File(storage, "crop.jpg"), 40, 20);
		ExifInterface exif = new ExifInterface(file.getPath());
		// The picture is marked as rotated a quarter turn, so the editor must turn it before
		// showing it.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		open(file);
		// Turned a quarter clockwise, the left (red) half is on top
		Bitmap shot = drawn(view);
		assertColour(RED, shot.getPixel(view.getWidth() - 5, 5));
		assertColour(BLUE, shot.getPixel(5, view.getHeight() - 5));
		// Focus coming back, as after a dialog, keeps the one loaded view
		editor.onWindowFocusChanged(false);
		editor.onWindowFocusChanged(true);
		idle();
		assertEquals(1, editor.llDraw.getChildCount());
	}

	@Test
	public void tapCutsTheTappedColourAndUndoRedoStepThroughIt() throws Exception {
		open(picture(new File(storage, "crop.jpg"), 40, 40));
		int w = view.getWidth(), h = view.getHeight();
		// A tap in the red half clears the whole connected red area, corner included. None of the
		// blue is cleared, since it differs from red by 255 in two channels, far past the
		// tolerance of 40.
		touch(view, MotionEvent.ACTION_DOWN, w / 4, h / 2);
		touch(view, MotionEvent.ACTION_UP, w / 4, h / 2);
		Bitmap shot = drawn(view);
		assertEquals(0, Color.alpha(shot.getPixel(w / 4, h / 2)));
		assertEquals(0, Color.alpha(shot.getPixel(2, 2)));
		assertColour(BLUE, shot.getPixel(3 * w / 4, h / 2));
		// Undo puts the old red back, and redo clears it again.
		editor.btnUndo.performClick();
		assertColour(RED, drawn(view).getPixel(w / 4, h / 2));
		editor.btnRedo.performClick();
		assertEquals(0, Color.alpha(drawn(view).getPixel(w / 4, h / 2)));
	}

	static void drag(View view, int fromX, int toX, int y) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, y);
		touch(view, MotionEvent.ACTION_MOVE, toX, y);
		touch(view, MotionEvent.ACTION_UP, toX, y);
	}

	@Test
	public void manualDragErasesItsPathByStrokeWidthAndDiff() throws Exception {
		open(picture(new File(storage, "crop.jpg"), 40, 40));
		int w = view.getWidth(), y = view.getHeight() / 4, x = w / 4;
		// Manual mode enables both bars, and the switch back to auto at the end disables them.
		editor.btnmanual.performClick();
		assertTrue(editor.seekbarStroke.isEnabled() && editor.seekbarDiff.isEnabled());
		drag(view, 5, w - 5, y);
		Bitmap shot = drawn(view);
		// A stroke 30 wide at the start, across both colours at diff 100
		assertEquals(0, Color.alpha(shot.getPixel(x, y + 14)));
		// With diff 100 the limit is 100 * 255 / 100 = 255, so blue is erased too, even though the
		// stroke began on red.
		assertEquals(0, Color.alpha(shot.getPixel(3 * x, y)));
		assertColour(RED, shot.getPixel(x, y + 20));
		editor.btnUndo.performClick();
		assertColour(RED, drawn(view).getPixel(x, y));
		editor.btnRedo.performClick();
		assertEquals(0, Color.alpha(drawn(view).getPixel(x, y)));

		// The wider brush clears 20 pixels off the line. Diff 10 gives a limit of 10 * 255 / 100 =
		// 25, so the blue half, 255 away from the red start, survives.
		editor.seekbarStroke.setProgress(40);
		editor.seekbarDiff.setProgress(10);
		drag(view, 5, w - 5, 3 * y);
		shot = drawn(view);
		assertEquals(0, Color.alpha(shot.getPixel(x, 3 * y + 20)));
		assertColour(BLUE, shot.getPixel(3 * x, 3 * y));

		editor.btnauto.performClick();
		assertFalse(editor.seekbarStroke.isEnabled() || editor.seekbarDiff.isEnabled());
	}

	@Test
	public void nextHandsOnTheCutOutWithItsCutPartsTransparent() throws Exception {
		File crop = picture(new File(storage, "crop.jpg"), 40, 40);
		// Before the picture has loaded, the buttons do nothing
		PhotoEditorActivity early = Robolectric.buildActivity(PhotoEditorActivity.class,
				new Intent().putExtra("imgUri", crop.getPath())).setup().get();
		// Clicking every button before the picture has loaded must neither throw nor start
		// anything.
		for (View button : new View[] { early.btnNext, early.btnauto, early.btnmanual,
				early.btnUndo, early.btnRedo }) {
			button.performClick();
		}
		assertNull(shadowOf(early).getNextStartedActivity());
		open(crop);
		int w = view.getWidth(), h = view.getHeight();
		// Only a down event is sent, because in auto mode the cut happens on ACTION_DOWN.
		touch(view, MotionEvent.ACTION_DOWN, w / 4, h / 2);
		editor.btnNext.performClick();
		idle();
		// The cut-out handed on in CutPasteUtils.bmp keeps the cleared red pixels transparent.
		assertEquals(0, Color.alpha(CutPasteUtils.bmp.getPixel(w / 4, h / 2)));
		assertColour(BLUE, CutPasteUtils.bmp.getPixel(3 * w / 4, h / 2));
		assertEquals(CutPasteBackgroundThumbActivity.class.getName(),
				shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		// The editor is done: it closes rather than staying with its crop file deleted
		assertTrue(editor.isFinishing());
	}

	@Test
	public void saveWritesTheCutOutOverThePickedBackgroundIntoTheGrid() {
		// The cut-out is transparent on the left and blue on the right, so the background shows
		// only on the left.
		CutPasteUtils.bmp = halves(40, 40, Color.TRANSPARENT, BLUE);
		CutPasteBackgroundThumbActivity thumbs = Robolectric.setupActivity(
				CutPasteBackgroundThumbActivity.class);
		// The second thumbnail is bg_2.
		thumbs.llThumbs.getChildAt(1).performClick();
		thumbs.btnSave.performClick();
		File[] saved = new File(storage, "Pictures/" + thumbs.getString(R.string.app_name))
				.listFiles();
		assertEquals(1, saved.length);
		Bitmap result = BitmapFactory.decodeFile(saved[0].getPath());
		// The left half must show the background, compared here with bg_2's top-left colour, while
		// the right half stays blue.
		assertColour(BitmapFactory.decodeResource(thumbs.getResources(), R.drawable.bg_2)
				.getPixel(0, 0), result.getPixel(5, 20));
		assertColour(BLUE, result.getPixel(35, 20));

		// Save leaves through onBackPressed, and a start screen built from that Intent must list
		// the new file first.
		Intent back = shadowOf(thumbs).getNextStartedActivity();
		CutPasteMainActivity start = Robolectric.buildActivity(CutPasteMainActivity.class, back)
				.setup().get();
		assertEquals(saved[0].getPath(),
				((CutPasteMainImageAdapter) start.grid.getAdapter()).getImagePath(0));
	}

	@Test
	public void backDeletesTheCropFileAndReturnsToTheStartScreen() throws Exception {
		File crop = picture(new File(storage, "crop.jpg"), 40, 40);
		open(crop);
		editor.btnBack.performClick();
		// Back deletes the crop file and returns to the start screen with CLEAR_TOP, as the
		// background screen does.
		assertFalse(crop.exists());
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals(CutPasteMainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
