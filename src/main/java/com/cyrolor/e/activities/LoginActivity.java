/*
 * Signs a user in with e-mail and password through Firebase Authentication, then reads that user's
 * record from the realtime database and stores the name and e-mail before opening the main screen.
 * onCreate sets up two field layouts that share child ids (label, edit, helper, divider). Editor
 * actions, focus changes and the login button all run the same checks, and showInvalidMessage and
 * changeEditTextColor mark any field that fails. Only when both fields pass does tryLogin show the
 * wait indicator and call loginUser. The success, database-cancel and auth-failure branches of
 * that async chain each hide the indicator again. Typed text survives recreation through the
 * saved-instance bundle.
 */
package com.cyrolor.e.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.models.firebaseModels.UserModel;
import com.cyrolor.e.utils.Validator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends TeclaActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Set in onCreate and used as the dialog owner inside the auth completion callback, where a
     * plain this would be the anonymous listener.
     */
    private LoginActivity mInstance;

    Button registerButton;
    Button forgotButton;
    Button mainButton;

    LinearLayout loginButtonLayout;
    EditText emailEditText;
    EditText passwordEditText;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        setContentView(R.layout.activity_login);

        findViewById(R.id.back_btn).setVisibility(View.GONE);

        findViewById(R.id.group_login_info).setVisibility(View.GONE);

        final LinearLayout emailField = (LinearLayout) findViewById(R.id.email_field);
        final LinearLayout passwordField = (LinearLayout)findViewById(R.id.password_field);
        final LinearLayout confirmField = (LinearLayout)findViewById(R.id.confirm_field);

        // Only e-mail and password are entered here, so the confirm field of the layout is hidden.
        confirmField.setVisibility(View.GONE);

        //remove hint on edit text since it was registered on xml
        emailField.findViewById(R.id.helper).setVisibility(View.GONE);
        passwordField.findViewById(R.id.helper).setVisibility(View.GONE);

        TextView emailLabel = emailField.findViewById(R.id.label);
        TextView passwordLabel = passwordField.findViewById(R.id.label);

        emailEditText = emailField.findViewById(R.id.edit);
        passwordEditText = passwordField.findViewById(R.id.edit);

        emailLabel.setText(R.string.email_label);
        passwordLabel.setText(R.string.password_label);

        emailEditText.setHint(R.string.email_hint);
        emailEditText.setContentDescription(getString(R.string.email));
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        //add checkbox to change password visibility
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setHint(R.string.password_hint);
        passwordEditText.setContentDescription(getString(R.string.password));

        // When the box is checked, the password shows as plain text. When it is unchecked, the
        // characters are masked again.
        CheckBox passwordCheck = passwordField.findViewById(R.id.password_check);
        passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the caret after the last character once the transformation is swapped, so
                // typing continues at the end.
                passwordEditText.setSelection(passwordEditText.length());
            }
        });

        String loginEmail = null;
        String loginPassword = null;

        // Restores text saved by onSaveInstanceState under the same "email" and "password" keys.
        // On a fresh start the bundle is null and both fields keep their empty state.
        if(savedInstanceState != null) {
            loginEmail = savedInstanceState.getString("email");
            loginPassword = savedInstanceState.getString("password");
        }

        if(loginEmail != null) {
            emailEditText.setText(loginEmail);
        }

        if(loginPassword != null) {
            passwordEditText.setText(loginPassword);
        }

        // Returns false so the default IME action still runs after the check. With
        // IME_ACTION_NEXT, that default moves on to the next field even when the e-mail is
        // invalid.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String emailString = emailEditText.getText().toString().trim();
                if(!validateEmail(emailString)){
                    showInvalidMessage(getString(R.string.invalid_email_message),
                            (LinearLayout)findViewById(R.id.email_field));
                }
                return false;
            }
        });

        // Returns true so the action is consumed. A valid password resets the divider and calls
        // tryLogin, which checks the e-mail again, so a bad e-mail still blocks sign-in.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String passwordString = passwordEditText.getText().toString().trim();

                if(!Validator.isValidPassword(passwordString)){
                    showInvalidMessage(getString(R.string.invalid_password_message),
                            (LinearLayout)findViewById(R.id.password_field));
                }else{
                    changeEditTextColor(passwordField,false,false);
                    tryLogin();
                }

                return true;
            }
        });

        // Validation runs only when the field loses focus. Gaining focus clears the error colour
        // and hides the helper, via changeEditTextColor's non-error branch.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String emailString = emailEditText.getText().toString().trim();
                if(!hasFocus){
                    if(!validateEmail(emailString)){
                        showInvalidMessage(getString(R.string.invalid_email_message),
                                (LinearLayout)findViewById(R.id.email_field));
                        changeEditTextColor(emailField,true,hasFocus);
                    }else{
                        changeEditTextColor(emailField,false,hasFocus);
                    }
                }else{
                    changeEditTextColor(emailField,false,hasFocus);
                }
            }
        });

        // Mirrors the e-mail focus handling, but uses Validator.isValidPassword on the trimmed
        // text.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String passwordString = passwordEditText.getText().toString().trim();
                if(!hasFocus){
                    if(!Validator.isValidPassword(passwordString)){
                        showInvalidMessage(getString(R.string.invalid_password_message),
                                (LinearLayout)findViewById(R.id.password_field));
                        changeEditTextColor(passwordField,true,hasFocus);
                    }else{
                        changeEditTextColor(passwordField,false,hasFocus);
                    }
                }else{
                    changeEditTextColor(passwordField,false,hasFocus);
                }
            }
        });

        // The button sits inside the included login_button layout, so it is looked up within that
        // view. Requesting focus on it keeps either field from starting with focus.
        mainButton = findViewById(R.id.login_button).findViewById(R.id.button);
        mainButton.setText(R.string.login);
        mainButton.requestFocus();

        registerButton = findViewById(R.id.option_left);
        forgotButton = findViewById(R.id.option_right);

        registerButton.setText(R.string.register);
        forgotButton.setText(R.string.forgot);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
                startActivity(intent);
            }
        });

        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryLogin();
            }
        });
    }

    /**
     * onError takes precedence over focusState. An error gives a red divider and leaves the helper
     * as it is. Otherwise the divider is primaryText when focused or colorBtnEditBgPressedDark
     * when not, and the helper is hidden. For example, (emailField, false, true) gives a
     * primaryText divider and no helper text.
     */
    private void changeEditTextColor(LinearLayout editLayout,boolean onError,boolean focusState){
        View divider = editLayout.findViewById(R.id.divider);
        if(onError) {
            divider.setBackgroundColor(ContextCompat.getColor(this, R.color.colorThemeRed));
        }else{
            if(focusState) {
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryText));
            }else{
                divider.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBtnEditBgPressedDark ));
            }
            editLayout.findViewById(R.id.helper).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any standard wait indicator still showing when this screen comes back to the
        // foreground.
        Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
    }

    /**
     * Both fields are checked before returning, so an invalid e-mail together with an invalid
     * password marks both fields at once. The wait indicator is shown, and loginUser called, only
     * when both checks pass. The values are trimmed the same way as in the listeners.
     */
    void tryLogin () {
        hideKeyboard();

        String emailString = emailEditText.getText().toString().trim();
        String passwordString = passwordEditText.getText().toString().trim();

        boolean isPasswordValid = Validator.isValidPassword(passwordString);
        if(!validateEmail(emailString)){
            showInvalidMessage(getString(R.string.invalid_email_message),
                    (LinearLayout)findViewById(R.id.email_field));
            if(!isPasswordValid) {
                showInvalidMessage(getString(R.string.invalid_password_message),
                        (LinearLayout) findViewById(R.id.password_field));
            }
        }else{
            if(!isPasswordValid){
                showInvalidMessage(getString(R.string.invalid_password_message),
                        (LinearLayout)findViewById(R.id.password_field));
            }else {
                Tecla.getInstance().showWait(R.string.please_wait);
                loginUser(emailString, passwordString);
            }
        }
    }

    /**
     * The error branch of changeEditTextColor does not hide the helper, so the message set here
     * stays visible while the divider turns red.
     */
    private void showInvalidMessage(String message,LinearLayout view){
        TextView helper = view.findViewById(R.id.helper);
        helper.setVisibility(View.VISIBLE);
        helper.setText(message);
        helper.setTextColor(getResources().getColor(R.color.colorThemeRed));
        changeEditTextColor(view,true,false);
    }

    /**
     * The completion listener is bound to this activity, so the Task API drops it when the
     * activity stops instead of calling back into a stopped screen.
     */
    private void loginUser (String email, String password) {
        Tecla.firebase.getAuth().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if(task.isSuccessful()){

                            //get user
                            String idUser = Tecla.firebase.getUser().getUid();
                            // Reads users/<uid> for the signed-in account. A single-value listener
                            // fires once and then detaches.
                            final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("users")
                                    .child(idUser);

                            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // getValue yields null when nothing is stored at that path,
                                    // which leads to the fallback record below.
                                    UserModel loggedUser = dataSnapshot.getValue(UserModel.class);
                                    // An account with no users/<uid> record keeps its auth e-mail
                                    // and no name.
                                    if(loggedUser == null){
                                        loggedUser = new UserModel(Tecla.firebase.getUser().getEmail(), idUser);
                                    }
                                    // This is either the stored e-mail or, for the fallback
                                    // record, the auth account's e-mail.
                                    String email =  loggedUser.getEmail();

                                    Tecla.persistence.setUserName(loggedUser.getName());
                                    Tecla.persistence.setUserEmail(email);

                                    Log.d(TAG, "User " + email + " logged!");
                                    startMainActivity();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A failed or denied read does not reach the main screen. The
                                    // indicator is hidden and the database message is shown
                                    // instead.
                                    Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
                                    LoginActivity.this.showMessage(databaseError.getMessage());
                                }
                            });
                        }else{
                            // Rethrowing the task's exception lets the catch clauses map its type
                            // to a message. Weak-password and invalid-credential errors both give
                            // the password message, an unknown user gives the e-mail message, and
                            // a network failure gives the connection message. Anything else gets
                            // the generic text and is logged. The weak-password catch must come
                            // before the invalid-credentials one, because it is a subtype of it.
                            String errorMessage;
                            try {
                                throw task.getException();
                            } catch(FirebaseAuthWeakPasswordException e) {
                                errorMessage = getString(R.string.invalid_password_message);
                            } catch(FirebaseAuthInvalidCredentialsException e) {
                                errorMessage = getString(R.string.invalid_password_message);
                            } catch(FirebaseAuthInvalidUserException e) {
                                errorMessage = getString(R.string.invalid_email_message);
                            } catch(FirebaseNetworkException e) {
                                errorMessage = getString(R.string.network_connection_failed_message);
                            } catch(Exception e) {
                                errorMessage = getString(R.string.harmony_generic_error);
                                Log.e(TAG, e.getMessage());
                            }
                            // The indicator is hidden before the dialog appears, so the user can
                            // respond to the error.
                            Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
                            Tecla.showDialogMessage(mInstance,errorMessage);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the login screen only when a child activity started with request code 1 returns
        // RESULT_OK. Other results leave it open.
        if (resultCode == RESULT_OK && requestCode == 1) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    boolean validateEmail (String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the raw, untrimmed text under the keys that onCreate reads back.
        outState.putString("email",emailEditText.getText().toString());
        outState.putString("password",passwordEditText.getText().toString());
    }

    /**
     * Marks the stored data as needing import before opening the main screen. finish then removes
     * login from the back stack, so Back from the main screen does not return here.
     */
    private void startMainActivity () {
        Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
        Tecla.persistence.setImportedData(ImportStateEnum.NEED_TO_IMPORT);
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
