/*
 * Shows a dialog with one text field where the user types a label for an IFTTT action. When the
 * keyboard's done action fires, a trimmed label longer than two characters is packed into a
 * receiver intent, wrapped in a ButtonModel and passed to the host activity's summary screen. A
 * shorter label marks the field as empty instead. Typing any text clears that mark and resets the
 * helper text, and focus changes recolour the divider under the field.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.receivers.RemoteReceiver;

/**
 * Fragment for creating an Ifttt configuration
 *
 */

public class IftttConfigurationFragment extends TeclaDialog {


    public static final String TAG = IftttConfigurationFragment.class.getSimpleName();

    /**
     * Adds the dialog through a transaction that tolerates an already saved host state; an
     * IllegalStateException is logged and swallowed.
     */
    @Override
    public void show(FragmentManager manager, String fragmentTag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();

            //add the fragment
            ft.add(this, fragmentTag);
            ft.commitAllowingStateLoss();

        } catch (IllegalStateException ex) {
            Log.d(TAG, "Exception", ex);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        setTitle(R.string.ifttt);

        FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_form_field, content);

        // 16dp of padding on the left, top and right sides, and none at the bottom.
        content.setPadding(Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(0));

        ((TextView) root.findViewById(R.id.label)).setText(R.string.enter_a_label);

        final TextView helper = (TextView) root.findViewById(R.id.helper);
        helper.setText(getResources().getString(R.string.ifttt_add_message));
        helper.setVisibility(View.VISIBLE);


        final EditText editText = (EditText) root.findViewById(R.id.edit);
        // A single line with IME_ACTION_DONE gives the keyboard a done key, which is the only
        // action the editor listener acts on.
        editText.setMaxLines(1);
        editText.setHint("");
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The text is trimmed before the length check, so "  ab " counts as 2 characters
                // and is rejected, while "abc" is accepted.
                final String actionName = editText.getText().toString().trim();

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (actionName != null && actionName.length() > 2) {

                        showSummary(editText.getText().toString().trim());
                    } else {
                        Tecla.editEmptyField(root, true, getResources().getString(R.string.ifttt_label_name));
                    }
                    // Done is reported as handled whether or not the label was accepted; any other
                    // action id returns false so the default handling runs.
                    handled = true;
                }
                return handled;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Only non-empty text clears the empty-field mark; deleting all the text leaves
                // the field and helper as they were.
                if (!TextUtils.isEmpty(editable)) {
                    Tecla.editEmptyField(root, false, getResources().getString(R.string.ifttt_label_name));
                    // Sets the helper back to the accent colour and the default message after an
                    // error.
                    helper.setTextColor(ContextCompat.getColor(activity,  R.color.colorAccent));
                    helper.setText(getResources().getString(R.string.ifttt_add_message));
                    helper.setVisibility(View.VISIBLE);
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b) {
                    //This is a selected edit
                    root.findViewById(R.id.divider).setBackgroundColor(getResources().getColor(R.color.primaryText));

                } else {
                    //The edit lost focus
                    root.findViewById(R.id.divider).setBackgroundColor(getResources().getColor(R.color.colorBtnEditBgPressedDark));
                }
            }
        });

        // The top and bottom sections of the dialog are hidden, so the form field is the only
        // content.
        root.findViewById(R.id.top).setVisibility(View.GONE);
        root.findViewById(R.id.bottom).setVisibility(View.GONE);
        return builder.create();
    }

    /**
     * Show summary edit ifttt fragments
     *
     * @param buttonName the ifttt action name, also used as button name
     */
    private void showSummary(String buttonName) {

        // The preference extra is empty, the action extra carries the label, and the show-dialog
        // flag is true. The same label becomes the button name shown in the summary.
        Intent i = RemoteReceiver.getIntent("com.cyrolor.e.receiver.ACTION_IFTTT");
        i.putExtra("com.cyrolor.e.receiver.EXTRA_IFTTT_PREFERENCE", "");
        i.putExtra("com.cyrolor.e.receiver.EXTRA_IFTTT_ACTION", buttonName);
        i.putExtra("com.cyrolor.e.receiver.EXTRA_IFTTT_SHOW_DIALOG", true);
        ButtonModel btn = new ButtonModel(i);
        btn.setName(buttonName);
        activity.showSummary(btn);

    }
}
