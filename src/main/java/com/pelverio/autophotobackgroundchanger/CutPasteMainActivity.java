/*
 * Starts the cut-paste flow: it shows a grid of images the app saved before and gets a new photo
 * from the camera or the gallery picker, then sends it through a 4:5 crop screen to
 * PhotoEditorActivity. Camera output and re-encoded gallery picks both land in mFileTemp, one temp
 * JPEG that is shared by every step, so the crop screen always receives a file path.
 * onActivityResult chains the steps: a camera or gallery result starts the crop request, and a
 * crop result opens the editor with the cropped path, which is also stored in
 * CutPasteUtils.gallaryPath. A "btn" extra of "gallery" or "camera" starts the matching picker
 * straight from onCreate, and a back press deletes the temp file.
 */
package com.pelverio.autophotobackgroundchanger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelverio.utils.CutPasteUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CutPasteMainActivity extends Activity {

    /**
     * Request code for the crop screen; it differs from 98 and 99, so the onActivityResult switch
     * can tell all three results apart.
     */
    private static final int REQ_CROP_IMAGE = 65;
    Button btnCamera, btnGallery;
    ImageView StartPIP;
    GridView grid;
    PopupWindow pwindo;
    LinearLayout llEditor;
    private InterstitialAd iad;

    /**
     * Shared temp file: the camera and the gallery re-encode write it, the crop screen reads it,
     * and onBackPressed deletes it. It is assigned in onCreate before any picker can start.
     */
    File mFileTemp;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    public static final int RESULT_FROM_CAMERA = 99;
    public static final int RESULT_FROM_GALLERY = 98;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-screen-on flag is cleared again in onStop, onDestroy and onBackPressed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.popup_start_options);
        // The interstitial is requested at start-up so it may be ready once a pick finishes; every
        // show call is guarded by isLoaded.
        iad = new InterstitialAd(this);
        iad.setAdUnitId(getString(R.string.cruisefull));
        iad.loadAd(new AdRequest.Builder().build());
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        // Fill the grid with the images already saved by the app
        getMedia();
        String state = Environment.getExternalStorageState();

        // With external storage mounted, the temp file sits at its root and is created empty if
        // absent; a creation failure is only logged and mFileTemp stays set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
            if (!mFileTemp.exists()) {
                try {
                    mFileTemp.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without mounted storage the app's private files directory is used, and the file is
            // not created here.
            mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnGallery = (Button) findViewById(R.id.btnGallery);

        // Any value other than "gallery" or "camera", or no extra at all, leaves the screen
        // waiting for a button press.
        String btn = getIntent().getStringExtra("btn");
        if (btn != null) {
            if (btn.equals("gallery")) {
                System.gc();
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, RESULT_FROM_GALLERY);
            } else if (btn.equals("camera")) {
                System.gc();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full photo into mFileTemp, so the
                // RESULT_FROM_CAMERA branch reads the file and never the returned intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
                try {
                    startActivityForResult(intent, RESULT_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }

        btnCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.gc();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
                try {
                    startActivityForResult(intent, RESULT_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.gc();
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, RESULT_FROM_GALLERY);
            }
        });
    }

    // Loads the images stored in the app's folder and shows them in the
    // grid view
    private void getMedia() {
        // grid is kept as a field because onDestroy reaches the cursor through grid.getAdapter().
        grid = (GridView) findViewById(R.id.gridView1);
        // Columns to read for each image
        String[] projection = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID };

        String foldername = getResources().getString(R.string.app_name);

        // Images in the bucket named after the app, newest first
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[] { foldername },
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        // The cursor stays open because the adapter keeps reading it for as long as the grid shows
        // it; onDestroy closes it.
        int count = cursor.getCount();
        Log.d("image adapter", count + " images found");

        // The adapter holds the cursor as its own field; that reference is the only one onDestroy
        // can close.
        CutPasteMainImageAdapter imagelist = new CutPasteMainImageAdapter(getApplicationContext(), cursor);
        grid.setAdapter(imagelist);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == RESULT_OK) {


            switch (requestCode) {

                case REQ_CROP_IMAGE:
                    // The crop screen returns the cropped file under the same "image-path" key
                    // used to send it the source.
                    final String path = data.getStringExtra("image-path");
                    if (path != null) {
                        CutPasteUtils.gallaryPath = path;
                        Intent newIntent = new Intent(this, PhotoEditorActivity.class);
                        newIntent.putExtra("imgUri", path);
                        startActivity(newIntent);
                    }
                    break;

                case RESULT_FROM_GALLERY:
                    Uri selectedImageUri = data.getData();
                    try {
                        // Re-encodes the picked image as JPEG at quality 90 into mFileTemp, so the
                        // crop screen gets a file path rather than a content Uri. On a failure the
                        // crop screen is not started.
                        InputStream imageStream = getContentResolver().openInputStream(selectedImageUri);
                        Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        FileOutputStream fos = new FileOutputStream(mFileTemp);
                        try {
                            selectedImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    Intent it_crop1 = new Intent(getApplicationContext(), CropImage.class);
                    it_crop1.putExtra("image-path", mFileTemp.getAbsolutePath());
                    // aspectX 4 and aspectY 5 fix the crop frame at 4:5, so a frame 800 px wide is
                    // 1000 px tall.
                    it_crop1.putExtra("aspectX", 4);
                    it_crop1.putExtra("aspectY", 5);
                    startActivityForResult(it_crop1, REQ_CROP_IMAGE);
                    // The ad is shown only after the crop screen has been started, and only if it
                    // finished loading.
                    if (iad.isLoaded()) {
                        iad.show();
                    }
                    break;

                case RESULT_FROM_CAMERA:
                    try {
                        // On devices whose lower-cased manufacturer string contains the checked
                        // word, the UI thread sleeps 500 ms before the crop screen opens; an
                        // interrupt is logged and the crop still opens.
                        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung")) {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent it_crop = new Intent(getApplicationContext(),
                            CropImage.class);
                    it_crop.putExtra("image-path", mFileTemp.getAbsolutePath());
                    it_crop.putExtra("aspectX", 4);
                    it_crop.putExtra("aspectY", 5);
                    startActivityForResult(it_crop, REQ_CROP_IMAGE);
                    if (iad.isLoaded()) {
                        iad.show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Any action mode that ends closes this screen, then dismisses pwindo if it was set.
        finish();
        if (pwindo != null) {
            pwindo.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        System.gc();
        // The temp file is deleted, then its path is scanned so the media store updates its entry
        // for the removed file.
        if (mFileTemp != null) {
            if (mFileTemp.exists()) {
                mFileTemp.delete();
            }
            MediaScannerConnection.scanFile(getApplicationContext(), new String[] { mFileTemp.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // finish is called directly instead of super.onBackPressed.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen resets CutPasteUtils.isPathSelected and starts the deleteDir
        // task of CutPasteTransparentViewEditorActivity again.
        CutPasteUtils.isPathSelected=false;
        new CutPasteTransparentViewEditorActivity.deleteDir(getApplicationContext()).execute();
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After the superclass runs, the cursor opened in getMedia is closed through the adapter
        // that owns it.
        super.onDestroy();
        ((CutPasteMainImageAdapter) grid.getAdapter()).cursor.close();
    }
}
