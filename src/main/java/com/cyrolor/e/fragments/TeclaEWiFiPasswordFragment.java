/*
 * Dialog that asks for the password of the SSID passed in its arguments under "SSID", built on the
 * inherited TeclaDialog views and builder. Each keystroke and each change of the show-password box
 * is reported to the PasswordEditListener, so the host holds the state and can hand it back
 * through setPasswordText and setIsCheckedPass before the dialog is shown again. The finish button
 * is enabled only while the field has text. The listener is called without a null check, so
 * setListener must be called before the user can interact.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;

public class TeclaEWiFiPasswordFragment extends TeclaDialog {

    public static final String TAG = TeclaEWiFiPasswordFragment.class.getSimpleName();

    /**
     * Callbacks to the host: visibility changes, every text change, finish and cancel.
     */
    interface PasswordEditListener{
        public void onCheckPassword(boolean checkPassword);
        public void onPasswordTyped(String password);
        public void onFinish();
        public void onCancel();
    }

    LinearLayout btnLayout;
    Button finishButton;
    private PasswordEditListener listener;
    String passwordText;
    /**
     * -1 means no saved choice; 0 restores the box as checked and 1 leaves it unchecked.
     */
    int isCheckedPass = -1;

    public void setListener(PasswordEditListener listener){
        this.listener = listener;
    }

    public void setPasswordText(String passwordText){
        this.passwordText = passwordText;
    }

    public void setIsCheckedPass(int isCheck){
        this.isCheckedPass = isCheck;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // initUI runs after the super call and fills in the inherited title and root views before
        // the builder creates the dialog.
        initUI();
        return builder.create();
    }

    private void initUI(){
        String SSID = getArguments().getString("SSID");
        setTitle(SSID);
        setSubtitle(R.string.wifi_enter_password);
        // INVISIBLE hides the back control but keeps its space in the title.
        title.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        title.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        root.findViewById(R.id.top).setVisibility(View.GONE);

        //Custom Button
        btnLayout = (LinearLayout) root.findViewById(R.id.buttons).findViewById(R.id.bottom);
        finishButton = (Button) btnLayout.findViewById(R.id.button);
        finishButton.setText(R.string.finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tecla.getInstance().hideKeyboard(activity);
                listener.onFinish();
            }
        });
        // The button starts disabled and is enabled by the text watcher once text is present.
        enableBtn(false);

        //Custom content
        FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_form_field_password, content);

        LinearLayout passwordField = (LinearLayout) root.findViewById(R.id.form_layout);
        passwordField.findViewById(R.id.helper).setVisibility(View.GONE);

        TextView label = (TextView) passwordField.findViewById(R.id.label);
        label.setText(R.string.password);

        final EditText passwordEditText = (EditText) passwordField.findViewById(R.id.edit);
        // Text class with the password variation, so input is masked until the box is checked.
        passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordEditText.setHint(R.string.password_hint);
        passwordEditText.setContentDescription(getString(R.string.password));
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change: deleting the last character gives length 0 and disables
                // the finish button again.
                passwordText = s.toString();
                listener.onPasswordTyped(passwordText);
                enableBtn( passwordText.length() > 0 );
            }
        });

        final CheckBox passwordCheck = (CheckBox) passwordField.findViewById(R.id.password_check);
        passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the text with dots; checked shows it as plain text.
                if(!isChecked) passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                else passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                listener.onCheckPassword(isChecked);
                // Keeps the cursor at the end of the text after the display switch.
                passwordEditText.setSelection(passwordEditText.length());
            }
        });


        final View view = passwordField.findViewById(R.id.divider);
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The divider colour marks whether the field has focus.
                if (hasFocus) view.setBackgroundColor(ContextCompat.getColor(activity, R.color.primaryText));
                else view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBtnEditBgPressedDark));
            }
        });
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                // With text, the editor action clicks finish and returns false; with no text it
                // returns true and nothing else happens.
                if(passwordText != null && passwordText.length() > 0){
                    finishButton.performClick();
                    handled = false;
                }
                return handled;
            }
        });

        // Restoring text fires afterTextChanged, which reports it to the listener and enables the
        // button; setChecked fires the checkbox listener only if the state changes from unchecked.
        if(passwordText != null) passwordEditText.setText(passwordText);
        if(isCheckedPass != -1) passwordCheck.setChecked( (isCheckedPass == 0) );
    }

    /**
     * Disables the button's container as well as the button, and makes the button unclickable.
     */
    private void enableBtn(boolean enable){
        btnLayout.setEnabled(enable);
        finishButton.setClickable(enable);
        finishButton.setEnabled(enable);
    }
}
