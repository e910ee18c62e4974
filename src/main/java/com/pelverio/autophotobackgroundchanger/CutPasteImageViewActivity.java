package com.pelverio.autophotobackgroundchanger;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.pelverio.utils.CutPasteBitmapCompression;

import java.io.File;

/**
 * Shows one of the saved images, opened from the start screen's grid with its path in "imgPath".
 */
public class CutPasteImageViewActivity extends Activity {

	ImageView ivImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);
		ivImage = (ImageView) findViewById(R.id.ivImage);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		ivImage.setImageBitmap(CutPasteBitmapCompression.decodeFile(new File(
				getIntent().getStringExtra("imgPath")),
				displayMetrics.widthPixels, displayMetrics.heightPixels));
	}
}
