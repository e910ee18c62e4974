// Stand-in for the host's media store (authority "media"), which Robolectric fakes without
// buckets: it lists the picture files under external storage with _id, _data, bucket_id,
// bucket_display_name (the file's folder name) and datetaken (the file's time), answers a query's
// own projection, selection, arguments and sort order through SQLite, opens or deletes a row's
// file and gives the Uri that a file is listed under.
package com.pelverio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER, _data TEXT, bucket_id INTEGER,"
				+ " bucket_display_name TEXT, datetaken INTEGER)");
		list(Environment.getExternalStorageDirectory(), db);
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static void list(File dir, SQLiteDatabase db) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				list(f, db);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				ContentValues row = new ContentValues();
				row.put("_id", id(f));
				row.put("_data", f.getAbsolutePath());
				row.put("bucket_id", id(dir));
				row.put("bucket_display_name", dir.getName());
				row.put("datetaken", f.lastModified());
				db.insert("images", null, row);
			}
		}
	}

	private static int id(File f) {
		return f.getAbsolutePath().hashCode() & Integer.MAX_VALUE;
	}

	/** The file of the row that uri names, or null when there is none. */
	private File file(Uri uri) {
		Cursor row = query(uri, new String[] { "_data" }, "_id = ?",
				new String[] { String.valueOf(ContentUris.parseId(uri)) }, null);
		return row.moveToFirst() ? new File(row.getString(0)) : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = file(uri);
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The scanner's answer for the file at arg (Intent.EXTRA_STREAM): the Uri it is listed under. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				id(new File(arg))));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		File file = file(uri);
		return file != null && file.delete() ? 1 : 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
