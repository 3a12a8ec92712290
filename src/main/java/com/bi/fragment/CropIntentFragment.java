/*
 * Lets a dialog fragment obtain an image by gallery pick or camera capture, crop it, and hand the
 * decoded bitmap to a subclass, with a parallel path for video. Every image route goes through one
 * temp file chosen in onAttach: gallery content is copied into it, the camera writes into it, the
 * crop activity is pointed at it, and the result is decoded from it. Request codes started here
 * are matched in onActivityResult to move on to the next step, so the fragment must stay attached
 * across these round trips. Subclasses implement onImageReceived and may override onVideoReceived
 * and the crop fields.
 */
package com.bi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.bi.Util;
import com.bi.util.InternalStorageContentProvider;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CropIntentFragment extends DialogFragment {
    public static final String TAG = "CropIntent";
    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
    public static final int REQUEST_CODE_VIDEO = 0x4;
    public static final int REQUEST_CODE_TAKE_VIDEO = 0x5;
    /**
     * Subclasses may change these before a crop starts; any value of zero or below is left out of
     * the crop intent.
     */
    protected int ASPECT_X = 1;
    protected int ASPECT_Y = 1;
    protected int OUTPUT_X = 512;
    protected int OUTPUT_Y = 512;
    private File mFileTemp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Determine the temp file for the captured image.
        final String fileName = "temp_photo.jpg";
        // External storage is used whenever it is mounted, the same test takePicture and takeVideo
        // make, so the file path and the capture URI point at the same storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), fileName);
        } else {
            mFileTemp = new File(getActivity().getFilesDir(), fileName);
        }
    }

    public void getPicture() {
        try {
            AlertDialog.Builder priorityBuilder = new AlertDialog.Builder(getActivity());
            priorityBuilder.setTitle(Util.setSpannableFont("Ambil dari"));
            priorityBuilder.setItems(new CharSequence[]{Util.setSpannableFont("Album"), Util.setSpannableFont("Kamera")}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int item) {
                    // The first item opens the gallery and the second opens the camera, matching
                    // the order of the items array.
                    if (item == 0) openGallery();
                    else if (item == 1) takePicture();
                }
            });
            priorityBuilder.create().show();
        } catch (ActivityNotFoundException anfe) {
            // display an error message
            Toast.makeText(getActivity(), "Oops, your device doesn't support capturing images!", Toast.LENGTH_SHORT).show();
        }
    }

    protected void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri mImageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mImageCaptureUri = Uri.fromFile(mFileTemp);
            } else {
                // This app uses a content provider to hold the image taken by the
                // user in internal storage which is not accessible otherwise.
                mImageCaptureUri = InternalStorageContentProvider.getContentURI(getActivity());
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            // The capture lands in the temp file, so onActivityResult starts cropping without
            // reading the returned intent.
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "cannot take picture", e);
        }
    }

    protected void takeVideo() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            Uri mImageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // Recorded video is written to the same temp file used for photos;
                // onActivityResult hands that file's URI to onVideoReceived.
                mImageCaptureUri = Uri.fromFile(mFileTemp);
            } else {
                // This app uses a content provider to hold the image taken by the
                // user in internal storage which is not accessible otherwise.
                mImageCaptureUri = InternalStorageContentProvider.getContentURI(getActivity());
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_VIDEO);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "cannot take picture", e);
        }
    }

    protected void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    protected void openVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    private void startCropImage() {
        Intent intent = new Intent(getActivity(), CropImage.class);
        // The crop activity is given the temp file's path, and on return the bitmap is decoded
        // from that same file.
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        if (ASPECT_X > 0)
            intent.putExtra("aspectX", ASPECT_X);
        if (ASPECT_Y > 0)
            intent.putExtra("aspectY", ASPECT_Y);
        if (OUTPUT_X > 0)
            intent.putExtra("outputX", OUTPUT_X);
        if (OUTPUT_Y > 0)
            intent.putExtra("outputY", OUTPUT_Y);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored entirely, including the call to super.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                try {
                    // The picked content URI is copied into the temp file so the crop step can
                    // work from a plain file path; the output is closed before the input, and any
                    // failure is logged and the crop is skipped.
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(intent.getData());
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                        try {
                            copyStream(inputStream, fileOutputStream);
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                    startCropImage();
                } catch (Exception e) {
                    Log.e(TAG, "Error while creating temp file", e);
                }
                break;
            case REQUEST_CODE_TAKE_PICTURE:
                // The camera already wrote into the temp file, so cropping starts directly.
                startCropImage();
                break;
            case REQUEST_CODE_CROP_IMAGE:
                String path = intent.getStringExtra("image-path");
                // A crop result without the image-path extra returns before
                // super.onActivityResult.
                if (path == null) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
                onImageReceived(bitmap);
                break;
            case REQUEST_CODE_VIDEO:
                onVideoReceived(intent.getData());
                break;
            case REQUEST_CODE_TAKE_VIDEO:
                onVideoReceived(Uri.fromFile(mFileTemp));
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    protected abstract void onImageReceived(Bitmap bitmap);

    protected void onVideoReceived(Uri videoUri) {
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
     * own closing.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * The file is named by the current time in milliseconds, and only that name, relative to
     * Util.downloadFolder, is returned.
     */
    protected String savePhoto(Bitmap bitmap) throws IOException {
        return Util.savePhoto(bitmap).getName();
    }

    public ActionBar getSupportActionBar() {
        // Returns null when the host activity is not an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity)
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        return null;
    }
}
