/*
 * Runs the click listener after the base Preference's own onClick, so the usual preference
 * handling happens first. With no listener set, a click does only the base behaviour.
 */
package com.cyrolor.e.preferences;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference row that acts as a button: a click on it calls the listener.
 */
public class ButtonPreference extends Preference {

    private OnButtonClickListener mClickListener;

    public interface OnButtonClickListener {
        void onButtonClick();
    }

    /**
     * Only the AttributeSet constructor exists, so this preference is inflated from XML rather
     * than built with a context alone.
     */
    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(OnButtonClickListener listener) {
        mClickListener = listener;
    }

    @Override
    protected void onClick() {
        super.onClick();
        if (mClickListener != null) {
            mClickListener.onButtonClick();
        }
    }
}
