// Stand-in for AlexaAndroid (com.willblaschko.android.alexa.callbacks.AuthorizationCallback).
package com.willblaschko.android.alexa.callbacks;

public interface AuthorizationCallback {
    void onCancel();

    void onSuccess();

    void onError(Exception error);
}
