/*
 * Displays images through Picasso and keeps a copy of each downloaded image in the app's files
 * directory. Both load methods look for a local file named after the URL's last path segment. On a
 * hit they load that file. On a miss they start a separate download that saves the bitmap, and
 * they also load the URL straight into the view or target. Later calls for the same URL then read
 * the saved file.
 */
package com.cyrolor.e.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.cyrolor.e.app.Tecla;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicassoHelper {
    private static PicassoHelper instance;

    /**
     * Creates the single shared instance on first use and returns it afterwards.
     */
    public static PicassoHelper getInstance() {
        if (instance == null) {
            instance = new PicassoHelper();
        }
        return instance;
    }

    public void loadImage(String url, ImageView imageView) {
        // The cache name is the text after the last '/', so "img/cat.png" gives "cat.png". A URL
        // without '/' uses the whole string because lastIndexOf returns -1. Two URLs ending in the
        // same name share one file.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        File file = new File(Tecla.getInstance().getFilesDir(), fileName);
        if (file.exists()) {
            Picasso.with(Tecla.getInstance())
                    .load(file)
                    .into(imageView);
        } else {
            imageDownload(url);
            Picasso.with(Tecla.getInstance())
                    .load(url)
                    .into(imageView);
        }
    }

    /**
     * Same lookup as loadImage, but the bitmap goes to a caller-supplied Target instead of an
     * ImageView.
     */
    public void loadImageIntoTarget(String url, Target target) {
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        File file = new File(Tecla.getInstance().getFilesDir(), fileName);
        if (file.exists()) {
            Picasso.with(Tecla.getInstance())
                    .load(file)
                    .into(target);
        } else {
            imageDownload(url);
            Picasso.with(Tecla.getInstance())
                    .load(url)
                    .into(target);
        }
    }

    /**
     * Fetches the URL only to save it to the files directory; nothing is displayed from this
     * request.
     */
    public void imageDownload(String url) {
        Picasso.with(Tecla.getInstance())
                .load(url)
                .into(getTarget(url));
    }

    private static Target getTarget(final String url) {
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // The file write runs on a new thread, so PNG compression and disk I/O stay off
                // the thread that delivers the callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String fileName = url.substring(url.lastIndexOf('/') + 1);
                        File file = new File(Tecla.getInstance().getFilesDir(), fileName);
                        // The write is skipped if the file already exists, so an earlier saved
                        // copy is never overwritten.
                        if (!file.exists()) {
                            try {

                                file.createNewFile();
                                FileOutputStream ostream = new FileOutputStream(file);
                                // Every image is stored as PNG whatever its source format, and PNG
                                // is lossless, so the quality value of 100 has no effect.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                ostream.flush();
                                ostream.close();


                            } catch (IOException e) {
                                // A failed write is only logged, and the image still shows from
                                // the network load.
                                Log.e("IOException", e.getLocalizedMessage());
                            }
                        }
                    }
                }).start();

            }

            // Failures and placeholders are ignored. A failed download leaves no file, so the next
            // load tries the network again.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
    }
}
