package com.cyrolor.e.helpers;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrolor.e.app.Tecla;
import com.willblaschko.android.alexa.callbacks.AlexaCallback;

import java.io.ByteArrayOutputStream;

/**
 * Sends spoken (recorded) or typed requests to Alexa through the AlexaManager and shows the reply.
 * A listening request closes its dialog through the AlexaListener once the reply arrives.
 */
public class AlexaHelper {

    public static final String TAG = AlexaHelper.class.getSimpleName();

    /**
     * 16 kHz, mono, 16-bit PCM: the audio format Alexa takes.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Recording stops after 15 s of audio (the dialog's listening window), or after 1.5 s of
     * silence that follows speech.
     */
    private static final int MAX_BYTES = SAMPLE_RATE * 2 * 15;
    private static final int SILENCE_BYTES = SAMPLE_RATE * 3 / 2 * 2;
    private static final int SPEECH_LEVEL = 1000;

    private static AlexaHelper instance;

    private Activity activity;
    private boolean alexaTypeListening;
    private AlexaListener listener;
    private volatile boolean listening;

    public interface AlexaListener {
        void dismissFragment();
    }

    public static synchronized AlexaHelper getInstance() {
        if (instance == null) {
            instance = new AlexaHelper();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True while the request comes from the listening dialog, which the reply then closes.
     */
    public void setAlexaTypeListening(boolean alexaTypeListening) {
        this.alexaTypeListening = alexaTypeListening;
    }

    public void setListener(AlexaListener listener) {
        this.listener = listener;
    }

    /**
     * Records from the microphone on a background thread (RECORD_AUDIO is granted by the
     * requirement gate) and sends the audio to Alexa.
     */
    public void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] audio;
                try {
                    audio = record();
                } catch (RuntimeException e) {
                    listening = false;
                    Log.e(TAG, "Recording failed", e);
                    onResult("Alexa error: " + e.getMessage());
                    return;
                }
                listening = false;
                Log.d(TAG, "Recorded " + audio.length + " bytes");
                Tecla.getAlexaManager().sendAudioRequest(audio, callback);
            }
        }).start();
    }

    /**
     * Sends a typed command (ACTION_ALEXA_COMMAND).
     */
    public void sendTextCommand(String text) {
        alexaTypeListening = false;
        Tecla.getAlexaManager().sendTextRequest(text, callback);
    }

    private byte[] record() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("microphone not available");
        }
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        boolean speech = false;
        int silence = 0;
        recorder.startRecording();
        try {
            while (audio.size() < MAX_BYTES && (!speech || silence < SILENCE_BYTES)) {
                int read = recorder.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - audio.size()));
                if (read <= 0) {
                    break;
                }
                audio.write(buffer, 0, read);
                // Peak level of the chunk (little-endian 16-bit samples).
                int peak = 0;
                for (int i = 0; i + 1 < read; i += 2) {
                    peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
                }
                if (peak >= SPEECH_LEVEL) {
                    speech = true;
                    silence = 0;
                } else {
                    silence += read;
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
        return audio.toByteArray();
    }

    private final AlexaCallback callback = new AlexaCallback() {
        @Override
        public void onSuccess(String reply) {
            Log.d(TAG, "Alexa reply: " + reply);
            onResult(reply);
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "Alexa request failed", e);
            onResult("Alexa error: " + e.getMessage());
        }
    };

    /**
     * Shows the reply on the UI thread; a listening request then closes its dialog.
     */
    private void onResult(final String message) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Tecla.showMessage(message);
                if (alexaTypeListening && listener != null) {
                    listener.dismissFragment();
                    listener = null;
                }
            }
        };
        if (activity != null) {
            activity.runOnUiThread(show);
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
