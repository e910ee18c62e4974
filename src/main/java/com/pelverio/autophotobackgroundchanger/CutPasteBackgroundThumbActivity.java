/*
 * Lets the user choose one of four drawable backgrounds for the cut-out held in CutPasteUtils.bmp
 * and saves the combined picture as a JPEG. onCreate shows the cut-out over the current background
 * and builds one thumbnail for each BACKGROUNDS entry. A thumbnail tap stores its drawable id in
 * the background field, which save() reads later. Save writes the file and then, like Back,
 * returns to CutPasteMainActivity with the activities above it cleared. CutPasteUtils.bmp must be
 * set before this screen is created, because both onCreate and save read it.
 */
package com.pelverio.autophotobackgroundchanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelverio.utils.CutPasteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts a new background behind the editor's cut-out (CutPasteUtils.bmp), picked from a row of
 * thumbnails, and saves the result into the app's folder.
 */
public class CutPasteBackgroundThumbActivity extends Activity {

	static final int[] BACKGROUNDS = { R.drawable.bg_1, R.drawable.bg_2,
			R.drawable.bg_3, R.drawable.bg_4 };
	ImageView ivCut;
	LinearLayout llThumbs;
	Button btnSave, btnBack;
	/**
	 * The drawable id that save() draws behind the cut-out; it starts at the first entry, so
	 * saving without a pick still has a background.
	 */
	int background = BACKGROUNDS[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.background_thumb);
		ivCut = (ImageView) findViewById(R.id.ivCut);
		ivCut.setImageBitmap(CutPasteUtils.bmp);
		// An ImageView's background sits behind its image, so the transparent parts of the cut-out
		// show the chosen drawable, the same layering that save() draws.
		ivCut.setBackgroundResource(background);

		llThumbs = (LinearLayout) findViewById(R.id.llThumbs);
		// Each listener captures its own final id, so tapping the second thumbnail sets background
		// to bg_2.
		for (final int id : BACKGROUNDS) {
			ImageView thumb = new ImageView(this);
			thumb.setImageResource(id);
			thumb.setPadding(4, 4, 4, 4);
			thumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					background = id;
					ivCut.setBackgroundResource(id);
				}
			});
			llThumbs.addView(thumb);
		}

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
				// save() runs to the end before leaving, so the file is already written when the
				// start screen is reopened.
				onBackPressed();
			}
		});
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/** Draws the background, scaled to the cut-out's size, and the cut-out over it into a JPEG. */
	void save() {
		Bitmap cut = CutPasteUtils.bmp;
		Bitmap result = Bitmap.createBitmap(cut.getWidth(), cut.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The background is stretched to exactly the cut-out's size, for example to 40 x 40 for a
		// 40 x 40 cut-out, so it fills the result. The cut-out is drawn second, so its opaque
		// pixels cover the background and its transparent ones let it through.
		canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), background), cut.getWidth(), cut.getHeight(), true), 0, 0, null);
		canvas.drawBitmap(cut, 0, 0, null);

		File dir = new File(Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
		dir.mkdirs();
		// A millisecond timestamp in the name makes each save a new file instead of overwriting
		// the last one.
		File file = new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				result.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Registers the file with the media store so it becomes visible to other apps; this call
		// runs even when writing failed.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
	}

	@Override
	public void onBackPressed() {
		Intent iback = new Intent(getApplicationContext(),
				CutPasteMainActivity.class);
		// With CLEAR_TOP, the activities above an existing CutPasteMainActivity are closed instead
		// of a new start screen being stacked on top.
		iback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(iback);
		finish();
	}
}
