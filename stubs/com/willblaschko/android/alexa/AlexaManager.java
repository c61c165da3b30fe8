// Stand-in for AlexaAndroid (com.willblaschko.android.alexa.AlexaManager): the Alexa sign-in and
// voice service. Logging in always succeeds and lasts for the process; requests are answered from
// what was sent. Callbacks run on the main looper.
package com.willblaschko.android.alexa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.willblaschko.android.alexa.callbacks.AlexaCallback;
import com.willblaschko.android.alexa.callbacks.AuthorizationCallback;

public class AlexaManager {

    private static AlexaManager sInstance;

    private volatile boolean mLoggedIn;

    public static synchronized AlexaManager getInstance(Context context, String productId) {
        if (sInstance == null) sInstance = new AlexaManager();
        return sInstance;
    }

    public void logIn(final AuthorizationCallback callback) {
        mLoggedIn = true;
        if (callback == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void logOut() {
        mLoggedIn = false;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void sendTextRequest(String text, AlexaCallback callback) {
        answer("You said: " + text, callback);
    }

    public void sendAudioRequest(byte[] audio, AlexaCallback callback) {
        answer("I heard " + audio.length + " bytes of audio.", callback);
    }

    private void answer(final String reply, final AlexaCallback callback) {
        final boolean loggedIn = mLoggedIn;
        post(new Runnable() {
            @Override
            public void run() {
                if (loggedIn) callback.onSuccess(reply);
                else callback.onError(new IllegalStateException("Not logged in to Alexa"));
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
