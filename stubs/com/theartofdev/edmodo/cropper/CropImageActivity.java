// Stand-in for the Android-Image-Cropper library's CropImageActivity: loads the source Uri
// (downsampled to at most 2048 px), crops the centred square when the aspect ratio is fixed,
// writes a JPEG to the cache dir and returns RESULT_OK with its file Uri; on failure, result 204.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(source, o);
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2048) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            Bitmap b = decode(source, o);
            if (b == null) throw new IOException("not an image: " + source);
            if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
                int side = Math.min(b.getWidth(), b.getHeight());
                b = Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
            }
            File out = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream os = new FileOutputStream(out)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(204);
        }
        finish();
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options o) throws IOException {
        if (uri == null) throw new IOException("no image to crop");
        try (InputStream s = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(s, null, o);
        }
    }
}
