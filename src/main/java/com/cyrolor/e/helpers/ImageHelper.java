/*
 * Moves contact icon bytes to and from Firebase Storage through one shared instance. A caller sets
 * a callback and then starts a request. The request copies that callback at once, so setting
 * another one before the first request completes does not redirect its result. An upload is two
 * chained tasks: first the bytes are stored, then the stored file's download url is requested, and
 * that url is what onFinish receives. A download reads at most MAX_ICON_BYTES from a url and hands
 * the raw bytes back. Results arrive later through the task listeners, and a null callback means
 * the result is dropped.
 */
package com.cyrolor.e.helpers;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

/**
 * Uploads contact icons to Firebase Storage and downloads them back. The callback set before a
 * request belongs to that request, even when another one is set before it completes.
 */
public class ImageHelper {
    private static final String TAG = ImageHelper.class.getSimpleName();
    /**
     * Download cap of 5 * 1024 * 1024 = 5,242,880 bytes. For a larger file getBytes fails the
     * task, and the failure reaches onError.
     */
    private static final long MAX_ICON_BYTES = 5 * 1024 * 1024;

    private static ImageHelper sInstance;

    /**
     * These fields are read only when a request starts, and each request keeps the value it
     * copied.
     */
    private OnUploadCallBack uploadCallBack;
    private OnDownloadCallBack downloadCallBack;

    public interface OnUploadCallBack {
        void onFinish(Uri imageUri);

        void onError(Exception e);
    }

    public interface OnDownloadCallBack {
        void onFinish(byte[] imageArray);

        void onError(Exception e);
    }

    public static synchronized ImageHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ImageHelper();
        }
        return sInstance;
    }

    public void setUploadCallBack(OnUploadCallBack uploadCallBack) {
        this.uploadCallBack = uploadCallBack;
    }

    public void setDownloadCallBack(OnDownloadCallBack downloadCallBack) {
        this.downloadCallBack = downloadCallBack;
    }

    /**
     * Stores the icon at profile_images/{uid}/{contact id} and answers with its download url.
     */
    public void insertContactIcon(ContactEntity contact, byte[] image) {
        final OnUploadCallBack callBack = uploadCallBack;
        // The path is storage root / PROFILE_IMAGES_STORAGE / signed-in user's uid / contact id,
        // so uploading again for the same contact overwrites the same file. It needs a signed-in
        // user and a contact that has an id.
        final StorageReference reference = FirebaseStorage.getInstance().getReference()
                .child(Tecla.FirebaseConstants.PROFILE_IMAGES_STORAGE)
                .child(Tecla.firebase.getUser().getUid())
                .child(contact.getId());
        reference.putBytes(image).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                // A failed upload stops here and never asks for a url. The error is logged even
                // when no callback is set.
                if (!task.isSuccessful()) {
                    Log.e(TAG, "Icon upload failed", task.getException());
                    if (callBack != null) {
                        callBack.onError(task.getException());
                    }
                    return;
                }
                // The url is requested only after the bytes are stored, because it refers to the
                // stored object.
                reference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> urlTask) {
                        if (callBack == null) {
                            return;
                        }
                        if (urlTask.isSuccessful()) {
                            callBack.onFinish(urlTask.getResult());
                        } else {
                            callBack.onError(urlTask.getException());
                        }
                    }
                });
            }
        });
    }

    public void getContactIcon(String url) {
        final OnDownloadCallBack callBack = downloadCallBack;
        // The url must be one that getReferenceFromUrl accepts, such as the download url that
        // insertContactIcon delivers.
        FirebaseStorage.getInstance().getReferenceFromUrl(url).getBytes(MAX_ICON_BYTES)
                .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(@NonNull Task<byte[]> task) {
                        // A null callback drops the result before any logging happens.
                        if (callBack == null) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            callBack.onFinish(task.getResult());
                        } else {
                            Log.e(TAG, "Icon download failed", task.getException());
                            callBack.onError(task.getException());
                        }
                    }
                });
    }
}
