package com.cyrolor.e.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the contact icons kept by name in the app's private files directory.
 */
public class BitmapHelper {
    private static final String TAG = BitmapHelper.class.getSimpleName();

    private Context context;

    public BitmapHelper(Context context) {
        this.context = context;
    }

    private File getFile(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(context.getFilesDir(), name);
        return file.isFile() ? file : null;
    }

    /**
     * The file's bytes, or null when it is missing or can't be read.
     */
    public byte[] getByteArray(String name) {
        File file = getFile(name);
        if (file == null) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return bytes;
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + name, e);
            return null;
        }
    }

    /**
     * The decoded image, or null when the file is missing or is not an image.
     */
    public Drawable getDrawable(String name) {
        File file = getFile(name);
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
