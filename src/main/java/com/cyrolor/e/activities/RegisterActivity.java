/*
 * Runs a sign-up screen on the shared login layout: it hides the login-only groups, relabels three
 * input rows (email, password, confirmation) and turns the main button into a register button.
 * Focus changes, keyboard actions and the button feed validateEmail, validatePassword and onError,
 * which colour each row's divider and helper text. TextWatchers copy the password texts into
 * newPasswordText and confirmPasswordText, and confirmPasswordState tells onError which row an
 * error belongs under. Once both checks pass, registerUser creates the Firebase account, stores
 * the email and user record and opens MainActivity. Field texts survive recreation through
 * onSaveInstanceState and are checked again in onCreate.
 */
package com.cyrolor.e.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.models.firebaseModels.UserModel;
import com.cyrolor.e.utils.DeviceUtil;
import com.cyrolor.e.utils.Validator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

/**
 * Also serves as a FirebaseAuth state listener, opening MainActivity and closing itself whenever
 * the callback finds a logged-in user.
 */
public class RegisterActivity extends TeclaActivity implements FirebaseAuth.AuthStateListener {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    ImageView backArrow;
    EditText emailEditText, passwordEditText, confirmEditText;
    /**
     * Untrimmed copies of the two password fields, kept current by the TextWatchers from
     * textChangedListener; validatePasswordAction reads these, while tryRegister reads trimmed
     * text straight from the fields.
     */
    String newPasswordText, confirmPasswordText;
    LinearLayout passwordField, emailField, confirmField;
    LinearLayout mainButtonLayout;
    Button mainButton;
    /**
     * True while the confirmation field has focus; onError reads it to decide whether a password
     * error is shown under the confirmation row or the password row.
     */
    boolean confirmPasswordState = false;
    /**
     * Set only by onError: false after a password error is shown under the password row, true when
     * the only problem is a mismatch.
     */
    boolean passwordPassed = false;
    /**
     * Updated by validateEmail(String) and the email focus listener; validatePasswordAction needs
     * it true before it submits automatically.
     */
    boolean emailPassed = false;

    //Current class instanse.
    private RegisterActivity mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mInstance = this;
        // Reuses the login layout, so the login info and login options groups are hidden further
        // down.
        setContentView(R.layout.activity_login);

        backArrow = (ImageView) findViewById(R.id.back_btn);
        backArrow.setVisibility(View.VISIBLE);

        LinearLayout groupInfo = (LinearLayout) findViewById(R.id.group_login_info);
        groupInfo.setVisibility(View.GONE);

        emailField = (LinearLayout) findViewById(R.id.email_field);
        passwordField = (LinearLayout) findViewById(R.id.password_field);
        confirmField = (LinearLayout) findViewById(R.id.confirm_field);

        // Hide email and confirm helpers, set password helper text
        emailField.findViewById(R.id.helper).setVisibility(View.GONE);

        TextView helper = (TextView) passwordField.findViewById(R.id.helper);
        helper.setText(R.string.password_helper);

        confirmField.findViewById(R.id.helper).setVisibility(View.GONE);

        TextView emailLabel = emailField.findViewById(R.id.label);
        TextView passwordLabel = passwordField.findViewById(R.id.label);
        TextView confirmLabel = confirmField.findViewById(R.id.label);

        emailEditText = emailField.findViewById(R.id.edit);
        passwordEditText = passwordField.findViewById(R.id.edit);
        confirmEditText = confirmField.findViewById(R.id.edit);

        emailLabel.setText(R.string.email_label);
        passwordLabel.setText(R.string.password_label);
        confirmLabel.setText(R.string.confirm_label);

        emailEditText.setHint(R.string.email_hint);

        // Masks both password fields by default; the checkboxes below switch between masked and
        // visible text.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordEditText.setHint(R.string.password_hint);
        confirmEditText.setHint(R.string.password_hint);

        CheckBox passwordCheck = passwordField.findViewById(R.id.password_check);
        passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                else
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // Puts the cursor back at the end after the transformation method is swapped.
                passwordEditText.setSelection(passwordEditText.length());
            }
        });
        CheckBox confirmPasswordCheck = confirmField.findViewById(R.id.password_check);
        confirmPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    confirmEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                else
                    confirmEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                confirmEditText.setSelection(confirmEditText.length());
            }
        });

        mainButtonLayout = (LinearLayout) findViewById(R.id.login_button);
        // The button view sits inside the login_button container, so it is found through that
        // container.
        mainButton = (Button) findViewById(R.id.login_button).findViewById(R.id.button);
        mainButton.setText(R.string.register);

        LinearLayout groupButton = (LinearLayout) findViewById(R.id.group_login_options);
        groupButton.setVisibility(View.GONE);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryRegister();
            }
        });

        // Starting as empty strings keeps validatePassword from calling equals on null if
        // validation runs before any typing.
        newPasswordText = "";
        confirmPasswordText = "";

        // NEXT on the password field and DONE on the confirmation field are the action ids the
        // editor listeners below react to.
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        confirmEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returns false so the keyboard's own action still happens, such as moving focus
                // on, which then runs the focus listener.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String emailString = emailEditText.getText().toString().trim();
                    if (!validateEmail(emailString)) {
                        showInvalidMessage(getString(R.string.invalid_email_message), (LinearLayout) findViewById(R.id.email_field));
                    }
                }
                return false;
            }
        });

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Validation runs only when focus leaves; gaining focus resets the divider to the
                // focused colour and hides the helper.
                final String emailString = emailEditText.getText().toString().trim();
                if (!hasFocus) {
                    if (!validateEmail(emailString)) {
                        showInvalidMessage(getString(R.string.invalid_email_message), (LinearLayout) findViewById(R.id.email_field));
                        changeEditTextColor(emailField, true, hasFocus);
                        emailPassed = false;
                    } else {
                        changeEditTextColor(emailField, false, hasFocus);
                        emailPassed = true;
                    }
                } else {
                    changeEditTextColor(emailField, false, hasFocus);
                }
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Passing true only validates; it never submits.
                    validatePasswordAction(true);
                }
                return false;
            }
        });

        confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Passing false lets validatePasswordAction press the register button if both
                    // passwords and the email are valid.
                    validatePasswordAction(false);
                }
                return false;
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus, the new-password helper appears in the accent colour and
                // confirmPasswordState is cleared so errors go under this row.
                if (!hasFocus)
                    validatePasswordAction(true);
                else {
                    // Uses the trimmed length, so for "abc  " (length 5) the cursor goes to 3,
                    // before the trailing spaces.
                    if (passwordEditText.getText().toString().trim().length() > 0)
                        passwordEditText.setSelection(passwordEditText.getText().toString().trim().length());
                    changeEditTextColor(passwordField, false, hasFocus);

                    TextView helper = (TextView) passwordField.findViewById(R.id.helper);
                    helper.setText(getString(R.string.new_password_helper));
                    helper.setVisibility(View.VISIBLE);
                    helper.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorAccent));
                    confirmPasswordState = false;
                }
            }
        });

        textChangedListener(passwordEditText, false);

        confirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Also passes true, so leaving the confirmation field never submits the form.
                    validatePasswordAction(true);
                } else {
                    if (confirmEditText.getText().toString().trim().length() > 0)
                        confirmEditText.setSelection(confirmEditText.getText().toString().trim().length());
                    changeEditTextColor(confirmField, false, hasFocus);
                    // Sends later onError messages to the confirmation row while it has focus.
                    confirmPasswordState = true;
                }
            }
        });

        textChangedListener(confirmEditText, true);

        //region Validation
        String email = null;
        String password = null;
        String confirm = null;

        // Keys exist only for fields that were non-empty when saved, so empty fields come back as
        // null and are skipped.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("email");
            password = savedInstanceState.getString("password");
            confirm = savedInstanceState.getString("confirm");
        }

        if (email != null) {
            emailEditText.setText(email);
            validateEmail();
        }

        if (password != null) {
            passwordEditText.setText(password);
            // Checks only the password's format; matching is checked in the confirm block below.
            validatePassword(password);
        }

        if (confirm != null) {
            confirmEditText.setText(confirm);

            // Raising confirmPasswordState just for this check makes onError put the
            // password_match message under the confirmation row; it is lowered again afterwards
            // because that field has no focus.
            confirmPasswordState = true;
            if(password != null) {
                if (!password.equals(confirm)) {
                    onError(R.string.password_match);
                }
            }
            confirmPasswordState = false;
        }
        //endregion Validation

        Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
    }


    /**
     * Checks the email field's trimmed text, which also updates emailPassed, and shows the
     * invalid-email message under the email row when it fails.
     */
    private void validateEmail() {
        String emailString = emailEditText.getText().toString().trim();
        if(!validateEmail(emailString))
            showInvalidMessage(getString(R.string.invalid_email_message), (LinearLayout) findViewById(R.id.email_field));
    }

    /**
     * Attaches a watcher that copies the field's full text after every edit; confirmState chooses
     * whether it goes into confirmPasswordText or newPasswordText.
     */
    private void textChangedListener(EditText edit, final boolean confirmState){
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (confirmState)
                    confirmPasswordText = editable.toString();
                else
                    newPasswordText = editable.toString();
            }
        });
    }

    /**
     * Validates the copied password texts; onError has already shown any error when the check
     * fails. When both pass and focusState is false, the click runs tryRegister, which validates
     * the trimmed field texts once more before registering.
     */
    private void validatePasswordAction(boolean focusState) {
        if (validatePassword(newPasswordText, confirmPasswordText)) {
            changeEditTextColor(passwordField, false, false);
            changeEditTextColor(confirmField, false, false);
            if (!focusState) {
                if(emailPassed)
                    mainButton.performClick();
                else
                    showInvalidMessage(getString(R.string.invalid_email_message), emailField);
            }
        }
    }

    /**
     * Shows message in red in the row's helper and turns the divider red; changeEditTextColor
     * keeps the helper visible here because it hides it only when there is no error.
     */
    private void showInvalidMessage(String message, LinearLayout view) {
        TextView helper = (TextView) view.findViewById(R.id.helper);
        helper.setVisibility(View.VISIBLE);
        helper.setText(message);
        helper.setTextColor(getResources().getColor(R.color.colorThemeRed));
        changeEditTextColor(view, true, false);
    }

    /**
     * Three divider states: red for an error, primaryText when focused, and the pressed-dark
     * colour when unfocused; every non-error case also hides the row's helper.
     */
    private void changeEditTextColor(LinearLayout editLayout, boolean onError, boolean focusState) {
        View divider = editLayout.findViewById(R.id.divider);
        if (onError)
            divider.setBackgroundColor(ContextCompat.getColor(this, R.color.colorThemeRed));
        else {
            if(focusState)
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryText));
            else
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBtnEditBgPressedDark));
            editLayout.findViewById(R.id.helper).setVisibility(View.GONE);
        }
    }

    /**
     * The email is checked first. If it fails, the passwords are still validated so all errors
     * show together. The wait indicator shown before registerUser is hidden in its completion
     * callback.
     */
    void tryRegister() {
        String emailString = emailEditText.getText().toString().trim();
        String passwordString = passwordEditText.getText().toString().trim();
        String passwordString2 = confirmEditText.getText().toString().trim();
        if (validateEmail(emailString)) {
            if (validatePassword(passwordString, passwordString2)) {
                Tecla.getInstance().showWait(R.string.please_wait);
                registerUser(emailString, passwordString);
            }
        } else {
            showInvalidMessage(getString(R.string.invalid_email_message), (LinearLayout) findViewById(R.id.email_field));
            validatePassword(passwordString, passwordString2);
        }
    }

    /**
     * Valida password y su confirmación.
     * */
    private boolean validatePassword(String password, String confirmPassword) {
        // The format is checked before the match. For example, "abc" against "abd" reports
        // password_match only when "abc" passes Validator.isValidPassword, and new_password_helper
        // otherwise.
        boolean resultado = false;
        if (!Validator.isValidPassword(password)) {
            onError(R.string.new_password_helper);
        } else if (!password.equals(confirmPassword)) {
            onError(R.string.password_match);
        } else {
            resultado = true;
        }
        return resultado;
    }

    /**
     * Valida password por String.
     * */
     private void validatePassword(String password) {
        if (!Validator.isValidPassword(password)) {
            onError(R.string.new_password_helper);
        }
    }

    /**
     * Sends an error to a dialog or to a row. error_update_password opens a dialog. Otherwise
     * confirmPasswordState picks the confirmation row or the password row.
     */
    private void onError(int stringID) {
        String errorMessage = getString(stringID);

        if (stringID == R.string.error_update_password)
            Tecla.showDialogMessage(this, errorMessage);
        else {
            if (confirmPasswordState) {
                // Under the confirmation row, a format failure is reported with the mismatch text
                // rather than the format helper.
                if (stringID != R.string.new_password_helper)
                    showInvalidMessage(errorMessage, confirmField);
                else
                    showInvalidMessage(getString(R.string.password_match), confirmField);
            } else {
                // With the password row as target, a mismatch is not shown there: its divider is
                // reset and passwordPassed set true, leaving only format errors visible under that
                // row.
                if (stringID != R.string.password_match) {
                    showInvalidMessage(errorMessage, passwordField);
                    passwordPassed = false;
                } else {
                    changeEditTextColor(passwordField, false, false);
                    passwordPassed = true;
                }
            }
        }
    }

    private void registerUser(final String email, final String password) {
        // Creation runs asynchronously; the listener is tied to this activity, so the callback
        // runs on the main thread for this screen.
        Tecla.firebase.getAuth().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Tecla.persistence.setUserEmail(email);
                            // Records user data and moves on only when a user is logged in after
                            // success; otherwise the screen stays open with the wait indicator
                            // hidden.
                            if (Tecla.firebase.isLogged()) {
                                persistUserInfo(email);
                                Tecla.persistence.setImportedData(ImportStateEnum.IMPORTED);
                                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                startActivity(intent);
                                RegisterActivity.this.finish();
                            }
                        } else {
                            // Shows the failure message from the task's exception to the user.
                            showMessage(task.getException().getMessage());
                        }
                        // Runs after both success and failure, closing the indicator opened in
                        // tryRegister.
                        Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
                    }
                });
    }

    /**
     * Creates a user record holding the email, the logged-in user's uid and a list containing only
     * this device's id. It saves that record, then registers the same device id through a separate
     * call.
     */
    private void persistUserInfo(String email) {
        String userId = Tecla.firebase.getUser().getUid();
        String deviceId = DeviceUtil.getDeviceID();
        UserModel newUser = new UserModel(email, userId);
        ArrayList<String> deviceList = new ArrayList<>();
        deviceList.add(deviceId);
        newUser.setIdDevices(deviceList);

        FirebaseHelper.getInstance().saveUserToFirebase(newUser);

        //Save current device
        FirebaseHelper.getInstance().addDeviceToFirebase(deviceId);
    }


    boolean validateEmail(String email) {
        boolean resultado = true;
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailPassed = false;
            resultado = false;
        } else {
            emailPassed = true;
        }
        return resultado;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
       // Saves trimmed values, and only non-empty ones, which is why onCreate treats missing keys
       // as fields to leave alone.
       String email = emailEditText.getText().toString().trim();
       String password = passwordEditText.getText().toString().trim();
       String confirm = confirmEditText.getText().toString().trim();

        if (!TextUtils.isEmpty(email))
            outState.putString("email",email);
        if (!TextUtils.isEmpty(password))
            outState.putString("password",password);
        if (!TextUtils.isEmpty(confirm))
            outState.putString("confirm",confirm);
    }

    @Override
    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
        // Moves to MainActivity and closes this screen when the app's Firebase wrapper reports a
        // logged-in user.
        if (Tecla.firebase.isLogged()) {
            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(intent);
            RegisterActivity.this.finish();
        }
    }
}
