/*
 * Reads, writes and renames files by bare name in the app's private files directory. All three
 * methods resolve each name against getFilesDir(), so they all see the same files.
 */
package com.cyrolor.e.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files in the app's private files directory, where the button icons are kept.
 */
public class StorageUtil {

    public static final String TAG = StorageUtil.class.getSimpleName();

    private Context mContext;

    public StorageUtil(Context context) {
        mContext = context;
    }

    /**
     * Returns false for a null name, so callers need no null check before asking.
     */
    public boolean existFile(String name) {
        return name != null && new File(mContext.getFilesDir(), name).exists();
    }

    public boolean saveFile(String name, byte[] data) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name. On IOException the failure is
            // logged and false is returned, and the finally block still closes the stream.
            out = mContext.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + name + ": " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public boolean renameFile(String oldName, String newName) {
        if (oldName == null || newName == null) {
            return false;
        }
        File from = new File(mContext.getFilesDir(), oldName);
        // A missing source returns false before renameTo is tried; otherwise renameTo's own result
        // is returned as is.
        return from.exists() && from.renameTo(new File(mContext.getFilesDir(), newName));
    }
}
