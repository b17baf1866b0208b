// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android-Image-Cropper, not served here).
// It takes the crop the user would accept without moving the window: the whole image, or with a fixed
// aspect ratio the largest centred area of that ratio. The crop is written as JPEG to the output Uri (a
// temporary file in the cache when none is given) and the activity finishes with RESULT_OK, or with
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE when the image cannot be read or written.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        try {
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            Bitmap bitmap;
            InputStream in = open(source);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                throw new IOException("cannot decode " + source);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int x = 0;
            int y = 0;
            if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
                int ax = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
                int ay = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
                if ((long) width * ay > (long) height * ax) {
                    int w = (int) ((long) height * ax / ay);
                    x = (width - w) / 2;
                    width = w;
                } else {
                    int h = (int) ((long) width * ay / ax);
                    y = (height - h) / 2;
                    height = h;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
            OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            Intent result = new Intent();
            result.putExtras(intent);
            result.putExtra(CropImage.EXTRA_OUTPUT, output);
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            Log.e("CropImageActivity", "crop failed", e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        }
        finish();
    }

    private InputStream open(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }
}
