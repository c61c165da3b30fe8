/*
 * Shows a titled dialog while Alexa listens for speech, with the message from the ARG_MESSAGE
 * argument and a progress bar that drains over a 15-second countdown. onCreateDialog builds the
 * view, starts the timer and registers this fragment as the listener of the shared AlexaHelper.
 * onStart then tells the helper to start listening, so onCreateDialog has to run first. A timer
 * expiry reports a timeout through the activity, and both that path and dismissFragment end in
 * stopListening.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.helpers.AlexaHelper;

public class AlexaFragment extends TeclaDialog implements AlexaHelper.AlexaListener {

    public final static String TAG = AlexaFragment.class.getSimpleName();
    private Dialog dialog;
    /**
     * Timeout in seconds; it is multiplied by 1000 wherever milliseconds are needed, so 15 becomes
     * 15000.
     */
    private final static int LISTEN_TIMEOUT = 15;

    private FrameLayout content;
    private ProgressBar listenTimeoutBar;
    private CountDownTimer listenTimer;

    AlexaHelper alexaHelper;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        setTitle(R.string.alexa);
        title.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        title.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
        root.findViewById(R.id.buttons).setVisibility(View.GONE);

        content = (FrameLayout) root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_alexa, content);

        // A plain Dialog with no title bar wraps the inherited root view, and it is returned
        // instead of a builder-made dialog.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        listenTimeoutBar = (ProgressBar) content.findViewById(R.id.timeout);

        String label = getArguments().getString("ARG_MESSAGE");

        TextView recording = (TextView) content.findViewById(R.id.text);
        recording.setText(label);

        // Max and starting progress are both 15000, so the bar starts full.
        listenTimeoutBar.setMax(LISTEN_TIMEOUT * 1000);
        listenTimeoutBar.setProgress(LISTEN_TIMEOUT * 1000);

        // Ticks every 100 ms and sets progress to the milliseconds left. After 5 s the bar shows
        // 10000 of 15000, two thirds full.
        listenTimer = new CountDownTimer(LISTEN_TIMEOUT * 1000, 100) {

            public void onTick(long millisUntilFinished) {
                listenTimeoutBar.setProgress((int) millisUntilFinished);
                listenTimeoutBar.invalidate();
            }

            public void onFinish() {
                AlexaFragment.this.activity.showMessage("Alexa error: Timeout");
                stopListening();
            }
        }.start();

        alexaHelper = AlexaHelper.getInstance();
        alexaHelper.setActivity(activity);
        alexaHelper.setAlexaTypeListening(true);
        alexaHelper.setListener(this);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        alexaHelper.startListening();
    }

    /**
     * Cancelling the timer first keeps onFinish from firing and showing a timeout after the dialog
     * has already been closed some other way.
     */
    private void stopListening() {
        listenTimer.cancel();
        dialog.dismiss();

        alexaHelper = null;

        Log.d(TAG, "Finished!");
    }

    @Override
    public void dismissFragment() {
        stopListening();
    }

}
