/*
 * Stand-in for eu.janmuller.android.simplecropimage.CropImage of simple-crop-image, which no
 * registry serves: an Activity that crops nothing. It returns RESULT_OK with the file that it was
 * given, under the same "image-path" extra, so the caller reads the image as it was.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CropImage extends Activity {
    private static final String IMAGE_PATH = "image-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, getIntent().getStringExtra(IMAGE_PATH)));
        finish();
    }
}
