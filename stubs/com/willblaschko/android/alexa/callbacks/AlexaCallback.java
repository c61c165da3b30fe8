// Stand-in for AlexaAndroid's request callbacks (com.willblaschko.android.alexa.callbacks): the
// voice service's reply to one request.
package com.willblaschko.android.alexa.callbacks;

public interface AlexaCallback {
    void onSuccess(String reply);

    void onError(Exception e);
}
