// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): the result of an
// asynchronous operation; listeners run on the main looper, also when added after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private boolean mComplete;
    private T mResult;
    private Exception mException;
    private final List<Runnable> mPending = new ArrayList<>();

    protected Task() {
    }

    /** Completes the task once (later calls are ignored) and posts the waiting listeners. */
    protected void complete(T result, Exception exception) {
        List<Runnable> pending;
        synchronized (this) {
            if (mComplete) return;
            mResult = result;
            mException = exception;
            mComplete = true;
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable r : pending) post(r);
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized T getResult() {
        if (!mComplete) throw new IllegalStateException("Task is not yet complete");
        if (mException != null) throw new RuntimeException(mException);
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public Task<T> addOnCompleteListener(@NonNull OnCompleteListener<T> listener) {
        return addOnCompleteListener(null, listener);
    }

    /** A listener bound to an activity is dropped once the activity is destroyed. */
    public Task<T> addOnCompleteListener(final Activity activity, @NonNull final OnCompleteListener<T> listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (activity == null || !activity.isDestroyed()) listener.onComplete(Task.this);
            }
        };
        synchronized (this) {
            if (!mComplete) {
                mPending.add(r);
                return this;
            }
        }
        post(r);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
