/*
 * Lets the user mark what to cut from the cropped image: it loads the file named by the "imgUri"
 * extra, scales it to the screen width and editor height, and hosts it in a DrawingCutView inside
 * llDraw. Auto mode is the default and keeps both seek bars disabled; manual mode enables the
 * stroke and diff bars, and undo and redo call different DrawingCutView methods in each mode.
 * Loading starts on the first window focus, when flEditor has a height, not in onCreate. Next
 * snapshots flEditor into CutPasteUtils.bmp and opens CutPasteBackgroundThumbActivity, and
 * onDestroy deletes the image file.
 */
package com.pelverio.autophotobackgroundchanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelverio.gesturedraw.DrawingCutView;
import com.pelverio.utils.CutPasteBitmapCompression;
import com.pelverio.utils.CutPasteUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class PhotoEditorActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	SeekBar seekbarStroke;
	DrawingCutView drawView;
	/**
	 * progressStroke is the stroke bar value plus 10; viewHeight is read from flEditor on each
	 * focus change.
	 */
	int progressStroke = 0, progressDiff = 0, viewHeight = 0;
	Button btnBack, btnNext, btnUndo, btnRedo;
	LinearLayout llDraw;
	FrameLayout flEditor;
	/**
	 * isAuto starts true to match the disabled seek bars set in findByID.
	 */
	Boolean isAuto = true;

	Button btnauto, btnmanual;
	SeekBar seekbarDiff;
	Bitmap bitmap, croppedImage, mutableBitmap, mb, b;
	ImageView iv;
	Intent intent;
	loadImage operation;
	private File mFileTemp;
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	private InterstitialAd iad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.photochooser);

		iad = new InterstitialAd(this);
		iad.setAdUnitId(getString(R.string.cruisefull));
		iad.loadAd(new AdRequest.Builder().build());

		intent = getIntent();
		// Cropped image path from CutPasteMainActivity; onDestroy deletes this file.
		mFileTemp = new File(intent.getStringExtra("imgUri"));

		findByID();
	}

	private void findByID() {
		flEditor = (FrameLayout) findViewById(R.id.flEditor);
		llDraw = (LinearLayout) findViewById(R.id.llDraw);
		seekbarStroke = (SeekBar) findViewById(R.id.seekbarStroke);
		// The start value is set before the listener is attached, so no stroke reaches the view
		// until the bar moves.
		seekbarStroke.setProgress(20);
		seekbarStroke.setOnSeekBarChangeListener(this);

		seekbarDiff = (SeekBar) findViewById(R.id.seekbarDiff);
		// The diff bar starts at 100 and stays disabled until manual mode.
		seekbarDiff.setProgress(100);
		seekbarDiff.setEnabled(false);
		seekbarStroke.setEnabled(false);
		seekbarDiff
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						drawView.setDiff(progressDiff);

					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						progressDiff = progress;
						drawView.setDiff(progressDiff);
					}
				});
		btnUndo = (Button) findViewById(R.id.btnUndo);
		btnUndo.setOnClickListener(onclickbtnUndo);

		btnRedo = (Button) findViewById(R.id.btnRedo);
		btnRedo.setOnClickListener(onclickbtnRedo);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(onclickbtnnext);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onclickbtnback);

		btnauto = (Button) findViewById(R.id.btn_auto);
		btnauto.setOnClickListener(onclickbtnauto);

		btnmanual = (Button) findViewById(R.id.btn_manual);
		btnmanual.setOnClickListener(onclickbtnmanual);

	}

	View.OnClickListener onclickbtnUndo = new View.OnClickListener() {

		public void onClick(View v) {
			// Each handler returns early until loadImage has added drawView.
			if (drawView == null)
				return;
			if (!isAuto)
				drawView.doUndo();
			else
				drawView.getUndo();
		}
	};

	View.OnClickListener onclickbtnRedo = new View.OnClickListener() {

		public void onClick(View v) {
			if (drawView == null)
				return;
			if (!isAuto)
				drawView.doRedo();
			else
				drawView.getRedo();

		}
	};

	boolean isNext = false;

	View.OnClickListener onclickbtnnext = new View.OnClickListener() {

		public void onClick(View v) {
			if (drawView == null)
				return;
			// isNext lets getFramedImage's onPostExecute launch the next screen; touch is turned
			// off before the snapshot.
			isNext = true;
			drawView.setTouch(false);
			new getFramedImage().execute();

		}
	};

	View.OnClickListener onclickbtnback = new View.OnClickListener() {

		public void onClick(View v) {
			onBackPressed();
		}
	};

	View.OnClickListener onclickbtnauto = new View.OnClickListener() {

		public void onClick(View v) {
			if (drawView == null)
				return;
			// Switching to auto turns touch input off and greys out and disables both bars.
			drawView.setTouch(false);
			isAuto = true;
			drawView.automode(isAuto);
			btnauto.setBackgroundResource(R.drawable.auto_normal);
			btnmanual.setBackgroundResource(R.drawable.manual_disable);
			seekbarDiff.setThumb(getResources().getDrawable(
					R.drawable.thumb_disable));

			seekbarStroke.setThumb(getResources().getDrawable(
					R.drawable.thumb_disable));
			seekbarDiff.setEnabled(false);
			seekbarStroke.setEnabled(false);

		}
	};

	View.OnClickListener onclickbtnmanual = new View.OnClickListener() {

		public void onClick(View v) {
			if (drawView == null)
				return;
			isAuto = false;
			drawView.automode(isAuto);
			btnauto.setBackgroundResource(R.drawable.auto_disable);
			btnmanual.setBackgroundResource(R.drawable.manual_normal);
			seekbarDiff.setThumb(getResources().getDrawable(
					R.drawable.seekbar_thumb));
			seekbarStroke.setThumb(getResources().getDrawable(
					R.drawable.seekbar_thumb));
			seekbarDiff.setEnabled(true);
			seekbarStroke.setEnabled(true);
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// viewHeight is read again on every focus change; loadImage uses whatever value it holds
		// when its onPostExecute runs.
		viewHeight = flEditor.getHeight();

		try {
			// Only the first focus change starts the load; later ones keep the view it added to
			// llDraw.
			if (operation == null) {
				operation = new loadImage();
				operation.execute();
			}

		} catch (Exception e) {
			finish();
			onDestroy();

		}

		llDraw.setVisibility(View.VISIBLE);

	}

	public Bitmap getFrameBitmap() {
		flEditor.postInvalidate();
		flEditor.setDrawingCacheEnabled(true);
		flEditor.buildDrawingCache();
		// The drawing cache is copied with createBitmap so the result outlives
		// destroyDrawingCache.
		Bitmap bm = Bitmap.createBitmap(
				flEditor.getDrawingCache());
		flEditor.destroyDrawingCache();
		return bm;
	}

	private class getFramedImage extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The snapshot reaches the next screen through the static CutPasteUtils.bmp, not
			// through the intent. It is taken here, on the UI thread that draws the views.
			CutPasteUtils.bmp = getFrameBitmap();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// No background work; the task only orders the snapshot in onPreExecute before the
			// hide and launch in onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// llDraw is hidden only after the snapshot was taken.
			llDraw.setVisibility(View.GONE);
			if (isNext)
				callIntent();

		}
	}

	class loadImage extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set on the background thread and read in onPostExecute, which runs after it.
		 */
		int reqWidth = 0;
		int reqHeight = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			reqWidth = displayMetrics.widthPixels;
			reqHeight = displayMetrics.heightPixels;

			// The file is decoded with the display size as its target size.
			croppedImage = CutPasteBitmapCompression.decodeFile(
					mFileTemp, reqWidth, reqHeight);

			// The returned flag is not read in onPostExecute; any exception there finishes the
			// activity.
			if (croppedImage == null) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				croppedImage = CutPasteBitmapCompression.adjustImageOrientation(
						mFileTemp, croppedImage);
				CutPasteUtils.isGallary = false;

				// Fall back to the screen height when the editor has not been laid out yet
				if (viewHeight == 0) {
					// Example: on a 1080x1920 screen with viewHeight 0 the bitmap is scaled to
					// 1080x1920, and with viewHeight 1500 to 1080x1500, ignoring the source's
					// aspect ratio.
					drawView = new DrawingCutView(PhotoEditorActivity.this,
							Bitmap.createScaledBitmap(croppedImage, reqWidth,
									reqHeight, false), reqWidth, reqHeight);
				} else {
					drawView = new DrawingCutView(PhotoEditorActivity.this,
							Bitmap.createScaledBitmap(croppedImage, reqWidth,
									viewHeight, false), reqWidth, viewHeight);
				}
				llDraw.addView(drawView);

			} catch (Exception ex) {

				finish();
				onDestroy();
			}

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Example: progress 20 gives stroke 30, and 15 is passed as the second argument.
		progressStroke = progress + 10;
		drawView.setStroke(progressStroke, (progressStroke / 2));

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		drawView.setStroke(progressStroke, (progressStroke / 2));

	}

	public void callIntent() {
		Intent it = new Intent(this, CutPasteBackgroundThumbActivity.class);
		// CLEAR_TOP with NEW_TASK starts the background screen and drops activities above it; this
		// editor then finishes and the ad shows if loaded.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		finish();
		if (iad.isLoaded()) {
			iad.show();
		}
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getApplicationContext().getResources()
				.getDisplayMetrics();
		// Scales by xdpi over the 160 dpi baseline, so 10 dp at an xdpi of 320 gives 20 px.
		return Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onBackPressed() {
		// The superclass finishes the activity, onDestroy then runs its cleanup right away, and
		// the main screen is restarted with CLEAR_TOP.
		super.onBackPressed();
		onDestroy();

		Intent iback = new Intent(getApplicationContext(),
                CutPasteMainActivity.class);
		iback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(iback);
		if (iad.isLoaded()) {
			iad.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();

		try {
			if (croppedImage != null) {
				// Frees the decoded image's pixels; an exception from recycle is ignored.
				croppedImage.recycle();
			}
		} catch (Exception e) {

		}

		// The image file is deleted and its path scanned so the media store updates its entry for
		// the removed file.
		if (mFileTemp != null) {
			if (mFileTemp.exists()) {
				mFileTemp.delete();
			}
			MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mFileTemp.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
		}
		if (llDraw != null) {
			llDraw.destroyDrawingCache();
		}
	}
}
