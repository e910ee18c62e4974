package com.pelverio.autophotobackgroundchanger;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Holds the clean-up task that the start screen runs each time it comes back.
 */
public class CutPasteTransparentViewEditorActivity extends Activity {

	/**
	 * Deletes everything in the app's cache folder, in the background. The folder itself stays.
	 */
	public static class deleteDir extends AsyncTask<Void, Void, Void> {
		private final Context context;

		public deleteDir(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			clear(context.getCacheDir());
			return null;
		}

		private static void clear(File dir) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					clear(f);
					f.delete();
				}
			}
		}
	}
}
