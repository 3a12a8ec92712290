package com.bi.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ImageGetter that returns placeholders filled in asynchronously. The container must be a
 * TextView.
 */
public class URLImageParser implements Html.ImageGetter {
    Context context;
    View container;

    /***
     * Construct the URLImageParser which will execute AsyncTask and refresh the container
     * @param t
     * @param c
     */
    public URLImageParser(View t, Context c) {
        this.context = c;
        this.container = t;
    }
    @Override
    public Drawable getDrawable(String source)
    {
        // The placeholder is empty until the task sets its drawable and bounds. Every image source
        // starts its own task.
        URLDrawable urlDrawable = new URLDrawable();
        ImageGetterAsyncTask asyncTask =  new ImageGetterAsyncTask(urlDrawable);
        asyncTask.execute(source);
        // return reference to URLDrawable which will asynchronously load the image specified in the src tag
        return urlDrawable;
    }

    /***
     * Background task to download the remote image
     */
    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        URLDrawable urlDrawable;

        public ImageGetterAsyncTask(URLDrawable d) {
            this.urlDrawable = d;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            // Only the first source is used.
            String source = params[0];
            return fetchDrawable(source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // A failed load leaves the placeholder empty.
            if (result == null) {
                return;
            }
            // set the correct bound according to the loaded result
            final float scale = 0f + Util.dpToPx(context.getResources(), 100)/100f;
            urlDrawable.setBounds(0, 0, (int)(result.getIntrinsicWidth()*scale), (int)(result.getIntrinsicHeight()*scale));

            // change the reference of the current drawable to the loaded result
            urlDrawable.drawable = result;

            // re-set the text so the container lays out the image again
            TextView t = (TextView) container;
            // Setting the same text again makes the TextView lay out and pick up the new bounds.
            t.setText(t.getText());
        }

        /***
         * Get the Drawable from URL
         * @param urlString
         * @return
         */
        public Drawable fetchDrawable(String urlString) {
            try {

            // Runs on the background thread, so the blocking loadImageSync does not stall the UI.
            // Any exception yields null, which onPostExecute ignores.
            final float scale = 0f + Util.dpToPx(context.getResources(), 100)/100f;

                Drawable drawable = new BitmapDrawable(context.getResources(), ImageLoader.getInstance()
                        .loadImageSync(urlString));
                drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*scale), (int)(drawable.getIntrinsicHeight()*scale));
                return drawable;
            } catch (Exception e) {
                return null;
            }
        }

        private InputStream fetch(String urlString) throws MalformedURLException, IOException {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(request);
            return response.getEntity().getContent();
        }
    }
}
