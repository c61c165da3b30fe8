/*
 * Reuses the login layout as a password-reset form. onCreate hides every part except the e-mail
 * row and the main button, then points that button at sendReset. sendReset checks the typed
 * address on the device and marks the row red if it is bad. Otherwise it shows the app-wide wait
 * indicator while Firebase Auth sends the reset mail, and the completion callback hides the
 * indicator and either closes the screen or shows the error text.
 */
package com.cyrolor.e.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Asks Firebase to e-mail a password reset link, on the login layout with only the e-mail field,
 * then returns to the login screen.
 */
public class ForgotPasswordActivity extends TeclaActivity {
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

    /**
     * Read again on each press in sendReset, trimmed of surrounding spaces before any check.
     */
    private EditText emailEditText;
    /**
     * Container of the layout's e-mail row; sendReset recolours its helper text and divider when
     * the address is rejected.
     */
    private LinearLayout emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // With these three gone, only the e-mail row and the main button of the shared login
        // layout stay on screen.
        findViewById(R.id.password_field).setVisibility(View.GONE);
        findViewById(R.id.confirm_field).setVisibility(View.GONE);
        findViewById(R.id.group_login_options).setVisibility(View.GONE);

        emailField = findViewById(R.id.email_field);
        ((TextView) emailField.findViewById(R.id.label)).setText(R.string.email_label);
        // The helper line explains the reset until a bad address replaces its text with the error
        // message.
        TextView helper = emailField.findViewById(R.id.helper);
        helper.setText(R.string.main_reset_password_info);
        helper.setVisibility(View.VISIBLE);
        emailEditText = emailField.findViewById(R.id.edit);
        emailEditText.setHint(R.string.email_hint);
        emailEditText.setContentDescription(getString(R.string.email));

        // The button is looked up inside the included login_button view, because its id is local
        // to that layout.
        Button mainButton = findViewById(R.id.login_button).findViewById(R.id.button);
        mainButton.setText(R.string.main_reset_password);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReset();
            }
        });
    }

    private void sendReset() {
        hideKeyboard();
        String email = emailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            TextView helper = emailField.findViewById(R.id.helper);
            helper.setText(R.string.invalid_email_message);
            helper.setTextColor(getResources().getColor(R.color.colorThemeRed));
            emailField.findViewById(R.id.divider).setBackgroundColor(getResources().getColor(R.color.colorThemeRed));
            showMessage(getString(R.string.invalid_email_message));
            return;
        }
        Tecla.getInstance().showWait(R.string.please_wait);
        // The listener is registered with this activity as its scope, so the Tasks API drops it if
        // the activity stops before Firebase answers.
        Tecla.firebase.getAuth().sendPasswordResetEmail(email)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The wait indicator is hidden on both outcomes before any message is
                        // shown.
                        Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
                        if (task.isSuccessful()) {
                            showMessage(getString(R.string.main_reset_password_sent));
                            // Back to the login screen, which is still below this one.
                            finish();
                        } else {
                            // The text shown is the one Firebase puts in the task's exception.
                            showMessage(task.getException().getMessage());
                        }
                    }
                });
    }
}
