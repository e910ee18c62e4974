/*
 * Feeds the main screen's grid from the media-store cursor built in CutPasteMainActivity.getMedia,
 * one grid cell per cursor row. getView loads the row's mini thumbnail into a square ImageView
 * whose click opens CutPasteImageViewActivity with the image path and id. The cursor is shared,
 * movable state: every method moves it to its row before reading, so each read must directly
 * follow its moveToPosition. remove deletes a row from the media store and requeries so the grid
 * shrinks.
 */
package com.pelverio.autophotobackgroundchanger;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class CutPasteMainImageAdapter extends BaseAdapter {
	private final Context mContext;
	Cursor cursor;
	/**
	 * imgId and imgData are column indexes resolved once; width is the side of each square cell in
	 * pixels.
	 */
	int imgId, imgData, width;
	LayoutInflater inflater;
	float px25;

	public CutPasteMainImageAdapter(Context context, Cursor cursor) {
		mContext = context;
		this.cursor = cursor;

		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// getColumnIndexOrThrow fails at construction unless the query projected both _ID and
		// DATA.
		imgId = this.cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		imgData = this.cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;

		Resources r = mContext.getResources();
		// Example: on a 1080 px wide screen at density 3, px10 is 30, so width is 1080/3 - 30 =
		// 330; the division is integer before the subtraction.
		float px10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				r.getDisplayMetrics());
		px25 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                r.getDisplayMetrics());
		// Three thumbnails per row
		width = (int) ((widthPixels / 3) - px10);
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	/**
	 * getItem and getItemId return the position itself without touching the cursor.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getImagePath(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(imgData);
	}

	public void remove(int position) {
		// Deleting the row from the media store takes the picture away; the cursor is read again
		cursor.moveToPosition(position);
		mContext.getContentResolver().delete(ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(imgId)), null, null);
		// requery re-runs the query so getCount drops the deleted row, and notifyDataSetChanged
		// redraws the grid.
		cursor.requery();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		cursor.moveToPosition(position);

		// The thumbnail is fetched on every call, including for recycled views.
		Bitmap myBitmap = MediaStore.Images.Thumbnails.getThumbnail(
				mContext.getContentResolver(), cursor.getInt(imgId),
				MediaStore.Images.Thumbnails.MINI_KIND, null);

		ImageView imageview;
		if (convertView == null) { // if it's not recycled, initialize some

			// attributes
			imageview = new ImageView(mContext);
			// Width is used for both sides, giving square cells.
			imageview.setLayoutParams(new AbsListView.LayoutParams(width, width));
			imageview.setScaleType(ImageView.ScaleType.FIT_XY);
			imageview.setPadding(4, 4, 4, 4);
		} else {
			imageview = (ImageView) convertView;
		}

		// The cursor is moved back to this row before the click listener is bound.
		cursor.moveToPosition(position);
		imageview.setBackgroundColor(Color.BLACK);
		imageview.setImageBitmap(myBitmap);

		imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The cursor must be moved again on click, since later getView calls have moved it
				// since; position is captured as final for this.
				cursor.moveToPosition(position);

				String imgPath = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));

				String id = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media._ID));

				Intent i = new Intent(mContext, CutPasteImageViewActivity.class);
				i.putExtra("imgPath", imgPath);
				i.putExtra("imgId", id);
				// NEW_TASK is needed because mContext is the application context passed in by
				// CutPasteMainActivity, not an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		});

		return imageview;
	}

}
