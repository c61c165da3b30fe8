/*
 * Shows the stored user name and email as preference summaries and lets the user change name,
 * email and password, or log out after a confirmation. Every change opens a dialog built by
 * launchEditTextPreference; its positive button checks the input and passes it to
 * setConfirmAction, which calls FirebaseHelper with this fragment as the listener. Email and
 * password changes take two steps: the current password is sent for reauthentication, then
 * changeSetting opens the dialog for the new value. Results return through passwordChanged,
 * emailChanged, nameChanged and onError, which close the dialog and wait indicator, store new
 * values, or place error text under the right field.
 */
package com.cyrolor.e.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.preferences.ButtonPreference;
import com.cyrolor.e.utils.Persistence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Presents PreferenceScreen settings to show personal info and logout button
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, FirebaseHelper.FirebaseUserActionsListener {
    /**
     * Key of the new-password step; launchEditTextPreference gives it a second, confirmation field
     * and the focus-driven validation listeners.
     */
    public static final String PREF_PASSWORD = "password";
    /**
     * Key of the first step of a password change: the dialog asks for the current password, and
     * setConfirmAction sends it for reauthentication with CHANGE_PASSWORD.
     */
    public static final String PREF_CURRENT_PASSWORD = "currentPassword";
    /**
     * Key of the first step of an email change: the dialog asks for the password and
     * reauthenticates with CHANGE_EMAIL before the new-email dialog is opened.
     */
    public static final String PREF_CHANGE_EMAIL = "changeEmail";
    public static final String ACTION_UPDATE = "ACTION_GET_DEVICE_ID";
    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Set in onCreatePreferences to the newest instance; onActivityCreated registers it as a
     * preferences listener.
     */
    private static SettingsFragment sInstance;
    /**
     * Static, so shared by every instance. updateUI sets ACTION_SHOW_PROGRESS and onResume
     * refreshes only on ACTION_DEFAULT. Example: creation sets DEFAULT, onActivityCreated runs
     * updateUI and sets SHOW_PROGRESS, so the first onResume skips a second refresh; a later
     * nameChanged resets it to DEFAULT and the next resume refreshes again.
     */
    protected static int action;
    protected static int ACTION_DEFAULT = -1;
    protected static int ACTION_SHOW_PROGRESS = 1;
    SwitchPreferenceCompat preferenceHarmony, preferenceAlexa;
    ButtonPreference preferenceLogout;
    Preference preferenceName, preferenceEmail, preferencePassword;
    MainActivity activity;
    Resources mResources;
    /**
     * Only the most recently built edit dialog is kept; hideWaitAndDialog dismisses it when a
     * FirebaseHelper callback arrives.
     */
    AlertDialog dialog;
    /**
     * Helper TextViews of the main and confirmation fields of the newest dialog; each
     * launchEditTextPreference call rebinds them, so onError always writes to the dialog on
     * screen.
     */
    TextView errorPrompt, errorPromptConfirm;
    View dividerPrompt, dividerPromptConfirm;
    /**
     * A false value makes the next updateUI skip showing the wait indicator; the positive button
     * clears it because it shows its own indicator, and updateUI sets it back to true.
     */
    boolean showWait = true;
    /**
     * Latest text typed in the new-password and confirmation fields, captured by
     * textChangedListener; validatePasswordAction checks these copies rather than reading the
     * EditTexts.
     */
    String newPasswordText, confirmPasswordText;
    boolean confirmPasswordState = false;
    private boolean updating;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Passing null as the root key loads the whole preference hierarchy from the XML resource,
        // whatever rootKey holds.
        sInstance = this;
        action = ACTION_DEFAULT;
        setPreferencesFromResource(R.xml.prefs_app_settings, null);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) getActivity();
        mResources = getResources();
        preferenceName = findPreference("name");
        preferenceEmail = findPreference("email");
        preferencePassword = findPreference(PREF_PASSWORD);
        preferenceLogout = (ButtonPreference) findPreference("logout");
        // No password value is stored for display, so the summary holds hint text instead of a
        // value.
        preferencePassword.setSummary(R.string.password_hint);

        // Each listener opens a custom dialog and returns false, so the preference's own click
        // handling still runs afterwards.
        preferenceName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchEditTextPreference(Persistence.Keys.PREF_USER_NAME);
                return false;
            }
        });
        // Changing the email begins with the password prompt; the new-email dialog only opens once
        // reauthentication reports back through changeSetting.
        preferenceEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchEditTextPreference(PREF_CHANGE_EMAIL);
                return false;
            }
        });
        preferencePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchEditTextPreference(PREF_CURRENT_PASSWORD);
                return false;
            }
        });

        // Logout is routed through a confirmation dialog rather than acting on the first tap.
        preferenceLogout.setClickListener(new ButtonPreference.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                showConfirmationDialog();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateUI();
        // Update current user info
        FirebaseHelper.getInstance().getUserName();
        FirebaseHelper.getInstance().getUserEmail();
        // Registering here as well as in onResume means the listener is set before the first
        // resume; onPause removes it.
        Tecla.persistence.registerPreferencesListener(sInstance);
    }

    // Ask for confirmation before logging out
    private void showConfirmationDialog() {
        // Uses the shared Tecla dialog helper with OK and cancel labels; its AlertInterface
        // callback leads to userLogout.
        Tecla.showComplexDialogMessage(activity, getResources().getString(R.string.logout_message),
                getResources().getString(R.string.ok_string), Tecla.resources.getString(R.string.cancel),
                new Tecla.AlertInterface() {
                    @Override
                    public void onButtonClicked(boolean value) {
                        userLogout();
                    }
                });
    }

    protected void userLogout() {
        Tecla.firebase.logOut();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while action is ACTION_SHOW_PROGRESS, which updateUI itself sets, so a resume
        // right after onActivityCreated does not run it twice.
        if (action == ACTION_DEFAULT) {
            updateUI();
        }
        // Paired with onPause so summaries are updated from storage only while the fragment is in
        // the foreground.
        Tecla.persistence.registerPreferencesListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tecla.persistence.unregisterPreferencesListener(this);
    }

    /**
     * Fills both summaries from Persistence and shows the wait indicator, unless a dialog submit
     * turned it off, then hides it after MS_WAIT_UI_STANDARD milliseconds.
     */
    protected void updateUI() {
        if (showWait) {
            Tecla.getInstance().showWait(R.string.please_wait);
        }
        showWait = true;
        preferenceName.setSummary(Tecla.persistence.getUserName());
        preferenceEmail.setSummary(Tecla.persistence.getUserEmail());
        // A Handler built with no arguments uses the calling thread's looper; updateUI is reached
        // from lifecycle callbacks on the main thread, so hideWait runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Tecla.getInstance().hideWait();
            }
        }, Tecla.MsWait.MS_WAIT_UI_STANDARD);
        // Marks the UI as already refreshed so the onResume check skips it until a change callback
        // resets action.
        action = ACTION_SHOW_PROGRESS;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key change is logged, but only the name and email keys update a summary; all other
        // keys are ignored.
        Log.d(TAG, "Preferences changed!");
        // Update the preference display when the stored values change
        if (Persistence.Keys.PREF_USER_NAME.equals(key)) {
            preferenceName.setSummary(Tecla.persistence.getUserName());
        } else if (Persistence.Keys.PREF_USER_EMAIL.equals(key)) {
            preferenceEmail.setSummary(Tecla.persistence.getUserEmail());
        }
    }

    /**
     * Builds and shows one dialog for five keys: name, new email, password to confirm an email
     * change, current password, and new password with confirmation. The key picks the layout,
     * label, hint, input type and which validation listeners are wired at the end.
     */
    private void launchEditTextPreference(String pref_key) {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout dialogLayout = new LinearLayout(activity);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        // Inflate the edit dialog
        final View dialogView;
        // The three password-entry keys use the password layout, which carries the password_check
        // CheckBox that setPasswordEye needs; the name and new-email dialogs use the plain form
        // field.
        if (pref_key.equals(PREF_CHANGE_EMAIL) || pref_key.equals(PREF_CURRENT_PASSWORD) || pref_key.equals(PREF_PASSWORD)) {
            dialogView = inflater.inflate(R.layout.widget_form_field_password, null);
        } else {
            dialogView = inflater.inflate(R.layout.widget_form_field, null);
        }
        LinearLayout.LayoutParams dialogViewlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 16dp padding on the left, top and right with none at the bottom.
        dialogView.setPadding(Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(0));
        dialogView.setLayoutParams(dialogViewlp);
        ((LinearLayout) dialogView.findViewById(R.id.form_layout)).setOrientation(LinearLayout.VERTICAL);
        final TextView label = (TextView) dialogView.findViewById(R.id.label);
        final EditText edit = (EditText) dialogView.findViewById(R.id.edit);
        edit.setLines(1);
        edit.setMaxLines(1);
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                editFocusState(dialogView, b);
            }
        });
        // The helper stays hidden until onError writes to it or the new-password branch shows its
        // rules.
        dialogView.findViewById(R.id.helper).setVisibility(View.GONE);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Rebinding these shared fields each time points onError and the validation listeners at
        // the dialog being built.
        errorPrompt = (TextView) dialogView.findViewById(R.id.helper);
        dividerPrompt = dialogView.findViewById(R.id.divider);
        // Starting with false sends errors to the main field, e.g. an invalid email message from
        // the positive button.
        confirmPasswordState = false;

        // The confirmation field is always inflated, but it is added to the dialog only in the
        // new-password branch.
        final View confirmPassword = inflater.inflate(R.layout.widget_form_field_password, null);
        LinearLayout.LayoutParams confirmPasswordlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmPassword.setPadding(Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(0));
        confirmPassword.setLayoutParams(confirmPasswordlp);
        final TextView confirmLabel = (TextView) confirmPassword.findViewById(R.id.label);
        final EditText confirmPasswordEdit = (EditText) confirmPassword.findViewById(R.id.edit);
        errorPromptConfirm = (TextView) confirmPassword.findViewById(R.id.helper);
        dividerPromptConfirm = confirmPassword.findViewById(R.id.divider);
        confirmPasswordEdit.setLines(1);
        confirmPasswordEdit.setMaxLines(1);
        confirmPassword.findViewById(R.id.helper).setVisibility(View.GONE);
        dialogLayout.addView(dialogView);

        // Chooses between initEditListener and initNewPasswordListener at the end of the method.
        boolean listenerForNewPassword = false;
        String title;

        if (pref_key.equals(Persistence.Keys.PREF_USER_NAME)) {
            title = mResources.getString(R.string.enter_new) + " " + mResources.getString(R.string.name).toLowerCase() + ":";
            label.setText(title);
            // The current value is shown as a hint, so the field starts empty and the stored value
            // stays visible.
            edit.setHint(Tecla.persistence.getUserName());
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        } else if (pref_key.equals(Persistence.Keys.PREF_USER_EMAIL)) {
            title = mResources.getString(R.string.enter_new) + " " + mResources.getString(R.string.email).toLowerCase() + ":";
            label.setText(title);
            edit.setHint(Tecla.persistence.getUserEmail());
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (pref_key.equals(PREF_CHANGE_EMAIL)) {
            title = mResources.getString(R.string.enter_your_pass);
            label.setText(title);
            edit.setHint(R.string.password_hint);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            final CheckBox passwordCheck = (CheckBox) dialogView.findViewById(R.id.password_check);
            setPasswordEye(edit, passwordCheck);
        } else if (pref_key.equals(PREF_CURRENT_PASSWORD)) {
            title = mResources.getString(R.string.enter_current_pass);
            label.setText(title);
            edit.setHint(R.string.password_hint);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            final CheckBox passwordCheck = (CheckBox) dialogView.findViewById(R.id.password_check);
            setPasswordEye(edit, passwordCheck);
        } else if (pref_key.equals(PREF_PASSWORD)) {
            title = mResources.getString(R.string.enter_new) + " " + mResources.getString(R.string.password).toLowerCase() + ":";
            label.setText(title);
            confirmLabel.setText(mResources.getString(R.string.new_pass_confirm_hint));
            edit.setHint(R.string.password_hint);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            final CheckBox passwordCheck = (CheckBox) dialogView.findViewById(R.id.password_check);
            setPasswordEye(edit, passwordCheck);

            confirmPasswordEdit.setHint(R.string.password_hint);
            confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    editFocusState(confirmPassword, b);
                }
            });
            CheckBox confirmPasswordCheck = (CheckBox) confirmPassword.findViewById(R.id.password_check);
            setPasswordEye(confirmPasswordEdit, confirmPasswordCheck);

            dialogLayout.addView(confirmPassword);
            listenerForNewPassword = true;

            // Clearing the captured texts keeps validation from reading input left over from an
            // earlier dialog.
            newPasswordText = "";
            confirmPasswordText = "";
            errorPrompt.setText(Tecla.resources.getString(R.string.new_password_helper));
            errorPrompt.setVisibility(View.VISIBLE);
            // NEXT moves from the new password to the confirmation field; DONE on the confirmation
            // field validates and submits.
            edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            confirmPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // The positive button gets a null listener here and a real one after show(), because the
        // Button only exists once the dialog is shown.
        dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tecla.showMessage(R.string.cancelled);
                    }
                })
                .setView(dialogLayout)
                .create();
        dialog.show();
        // A click listener set directly on the Button replaces the dialog's own handling, so the
        // dialog stays open on invalid input until hideWaitAndDialog dismisses it.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the next updateUI from showing a second wait indicator on top of the one
                // shown here.
                showWait = false;
                Tecla.getInstance().showWait(R.string.please_wait);
                // Input is trimmed before any check, so leading or trailing spaces never reach
                // FirebaseHelper.
                String editText = edit.getText().toString().trim();

                // Validate password or email
                if (pref_key.equals(PREF_PASSWORD)) {
                    String confirmEditText = confirmPasswordEdit.getText().toString().trim();
                    if (validatePassword(editText, confirmEditText)) {
                        setConfirmAction(pref_key, editText);
                    } else {
                        Tecla.getInstance().hideWait();
                    }
                } else if (pref_key.equals(Persistence.Keys.PREF_USER_EMAIL)) {
                    if (validateEmail(editText)) {
                        setConfirmAction(pref_key, editText);
                    } else {
                        Tecla.getInstance().hideWait();
                        onError(R.string.invalid_email_message);
                    }
                } else {
                    setConfirmAction(pref_key, editText);
                }
            }
        });

        // The new-password dialog uses focus and IME driven validation; every other dialog uses
        // the length gate in initEditListener.
        if (!listenerForNewPassword)
            initEditListener(dialogView, edit, positiveButton);
        else
            initNewPasswordListener(edit, confirmPasswordEdit, positiveButton);
    }

    /**
     * Checking the box shows the password as plain text and unchecking masks it again; the cursor
     * is then put at the end of the text.
     */
    private void setPasswordEye(final EditText edit, CheckBox passwordCheck) {
        // Set password eye button state and actions
        passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                edit.setSelection(edit.length());
            }
        });
    }

    /**
     * Colors the field's divider to mark focus: primary text color when focused, the darker edit
     * color when not.
     */
    private void editFocusState(View view, boolean focusState) {
        View divider = view.findViewById(R.id.divider);
        if (focusState) {
            divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.primaryText));
        } else {
            divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBtnEditBgPressedDark));
        }
    }

    // Password validation listener
    private void initNewPasswordListener(final EditText edit, final EditText confirmEdit, final Button positiveButton) {
        positiveButton.setEnabled(false);

        // Returns false so the IME still performs NEXT and moves focus; passing true for
        // focusState validates without submitting.
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (i == EditorInfo.IME_ACTION_NEXT)) {
                    validatePasswordAction(positiveButton, true);
                }
                return false;
            }
        });
        // DONE on the confirmation field passes false, so a valid pair is submitted at once
        // through performClick.
        confirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (i == EditorInfo.IME_ACTION_DONE)) {
                    validatePasswordAction(positiveButton, false);
                }
                return false;
            }
        });
        // A View holds a single focus listener, so this replaces the divider listener set in
        // launchEditTextPreference; gaining focus therefore recolors the divider here and shows
        // the rules again, while losing focus validates.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    validatePasswordAction(positiveButton, true);
                } else {
                    dividerPrompt.setBackgroundColor(ContextCompat.getColor(activity, R.color.primaryText));
                    errorPrompt.setText(Tecla.resources.getString(R.string.new_password_helper));
                    errorPrompt.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    // confirmPasswordState tells onError where to show errors: false routes them
                    // to the new-password field, true to the confirmation field (a broken password
                    // rule still goes to the new-password field).
                    confirmPasswordState = false;
                    // From here on the typed new password is copied into newPasswordText.
                    textChangedListener(edit, false, positiveButton);
                }
            }
        });
        // Gaining focus hides any earlier confirmation error and makes onError route match errors
        // to this field.
        confirmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    validatePasswordAction(positiveButton, true);
                } else {
                    errorPromptConfirm.setVisibility(View.GONE);
                    dividerPromptConfirm.setBackgroundColor(ContextCompat.getColor(activity, R.color.primaryText));
                    confirmPasswordState = true;
                    textChangedListener(confirmEdit, true, positiveButton);
                }
            }
        });
    }

    /**
     * Validates the captured texts. On success it enables the button, hides both helpers and
     * resets both dividers; when focusState is false it also submits. On failure validatePassword
     * has already shown the error through onError, and the button is disabled.
     */
    private void validatePasswordAction(Button positiveButton, boolean focusState) {
        if (validatePassword(newPasswordText, confirmPasswordText)) {
            positiveButton.setEnabled(true);
            errorPrompt.setVisibility(View.GONE);
            errorPromptConfirm.setVisibility(View.GONE);
            dividerPrompt.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBtnEditBgPressedDark));
            dividerPromptConfirm.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBtnEditBgPressedDark));
            if (!focusState) {
                positiveButton.performClick();
            }
        } else {
            positiveButton.setEnabled(false);
        }
    }

    // Password validation listener
    private void textChangedListener(EditText edit, final boolean confirmState, final Button positiveButton) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (confirmState) {
                    confirmPasswordText = editable.toString();
                    if (newPasswordText.equals(confirmPasswordText) && errorPrompt.getVisibility() == View.GONE) {
                        positiveButton.setEnabled(true);
                    }
                } else {
                    newPasswordText = editable.toString();
                }
            }
        });
    }

    /**
     * Gate for the single-field dialogs: the button is enabled only when the trimmed text has at
     * least three characters. Example: "  ab " trims to "ab", length 2, so it stays disabled. Each
     * edit also clears the field's empty-state marking.
     */
    private void initEditListener(final View view, final EditText edit, final Button positiveButton) {
        positiveButton.setEnabled(false);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() < 3) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
                Tecla.editEmptyField(view, false, getResources().getString(R.string.name));
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Enter or DONE submits when the button is enabled, otherwise it marks the field
                // as empty; returning true consumes the action so the keyboard does nothing
                // further.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (i == EditorInfo.IME_ACTION_DONE)) {
                    if (positiveButton.isEnabled()) {
                        positiveButton.performClick();
                    } else {
                        Tecla.editEmptyField(view, true, getResources().getString(R.string.name));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Maps the dialog key to its FirebaseHelper call, passing this fragment to receive the
     * outcome; a key that matches no branch makes no call.
     */
    private void setConfirmAction(final String pref_key, String editText) {

        if (pref_key.equals(Persistence.Keys.PREF_USER_NAME)) {
            FirebaseHelper.getInstance().updateUserName(editText, this);
        } else if (pref_key.equals(PREF_CHANGE_EMAIL)) {
            FirebaseHelper.getInstance().reauthenticateUser(editText, FirebaseHelper.UserAction.CHANGE_EMAIL, this);
        } else if (pref_key.equals(PREF_CURRENT_PASSWORD)) {
            FirebaseHelper.getInstance().reauthenticateUser(editText, FirebaseHelper.UserAction.CHANGE_PASSWORD, this);
        } else if (pref_key.equals(PREF_PASSWORD)) {
            FirebaseHelper.getInstance().setUserPassword(editText, this);
        } else if (pref_key.equals(Persistence.Keys.PREF_USER_EMAIL)) {
            FirebaseHelper.getInstance().setUserEmail(editText, this);
        }
    }

    /**
     * Rules in order: length 6 to 20 inclusive, then at least one uppercase letter, one of '@',
     * '_' or '.', and a digit, then equality with the confirmation. Each failure reports through
     * onError. Example: "abc" fails on length; "Abcdef1" has no special character; "Abc_12"
     * against "Abc_13" gives password_match; "Abc_12" twice returns true.
     */
    private boolean validatePassword(String password, String confirmPassword) {
        // Specific password validation
        boolean validatePasswordFlag = false;
        int passwordLength = password.length();
        if (passwordLength < 6 || passwordLength > 20) {
            onError(R.string.new_password_helper);
        } else {
            // The lookaheads each scan the whole input from the start, and the final ".*" with
            // matches() makes the match span the full string.
            final String PASSWORD_PATTERN =
                    "^(?=.*[A-Z])"       // 1 upper case character
                            + "(?=.*[@_.])"      // 1 special character
                            + "(?=.*[0-9])"      // 1 digit
                            + ".*$";
            Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
            Matcher matcher = pattern.matcher(password);
            if (password.matches(".*\\d.*") && matcher.matches()) {
                if (!password.equals(confirmPassword)) {
                    onError(R.string.password_match);
                } else {
                    validatePasswordFlag = true;
                }
            } else {
                onError(R.string.new_password_helper);
            }
        }

        return validatePasswordFlag;
    }

    /**
     * Empty or null input is rejected before the Android EMAIL_ADDRESS pattern is tried.
     */
    boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The checks allow this to run when no dialog was built or it is already closed; the wait
     * indicator is hidden either way.
     */
    private void hideWaitAndDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Tecla.getInstance().hideWait();
    }

    /**
     * Called once the password was accepted; it closes the password dialog and opens the next step
     * for the same action, while other actions only close it.
     */
    @Override
    public void changeSetting(FirebaseHelper.UserAction action) {
        hideWaitAndDialog();
        switch (action) {
            case CHANGE_EMAIL:
                launchEditTextPreference(Persistence.Keys.PREF_USER_EMAIL);
                break;
            case CHANGE_PASSWORD:
                launchEditTextPreference(PREF_PASSWORD);
                break;
            default:
                break;
        }
    }

    @Override
    public void passwordChanged() {
        // Resetting action makes the next onResume refresh the summaries.
        action = ACTION_DEFAULT;
        hideWaitAndDialog();
        Tecla.showMessage(mResources.getString(R.string.password_change_success));
    }

    @Override
    public void emailChanged(String email) {
        action = ACTION_DEFAULT;
        hideWaitAndDialog();
        // Saving to Persistence fires onSharedPreferenceChanged, which updates the email summary
        // while the listener is registered.
        Tecla.persistence.setUserEmail(email);
        FirebaseHelper.getInstance().updateUserEmail(email);
        Tecla.showMessage(mResources.getString(R.string.email_change_success));
    }

    @Override
    public void nameChanged(String name) {
        action = ACTION_DEFAULT;
        hideWaitAndDialog();
        // Saving the name fires the preferences listener, which updates the name summary.
        Tecla.persistence.setUserName(name);
        Tecla.showMessage(mResources.getString(R.string.name_change_success));
    }

    /**
     * Runs on the UI thread so it works from any caller. error_update_password opens a dialog.
     * With confirmPasswordState true, match errors go under the confirmation field and rule errors
     * under the new password. Otherwise password_match hides the new field's error, since that
     * field itself is fine, and any other message, such as an invalid email, shows in red under
     * the main field.
     */
    @Override
    public void onError(final int errorMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String error = getString(errorMessage);
                if (errorMessage == R.string.error_update_password) {
                    Tecla.showDialogMessage(activity, error);
                } else if (confirmPasswordState) {
                    // Manage confirmation error
                    if (errorMessage != R.string.new_password_helper) {
                        errorPromptConfirm.setVisibility(View.VISIBLE);
                        errorPromptConfirm.setText(error);
                        errorPromptConfirm.setTextColor(ContextCompat.getColor(activity, R.color.colorThemeRed));
                        dividerPromptConfirm.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorThemeRed));
                    } else {
                        // A broken password rule shows under the new password, whose helper states it.
                        errorPrompt.setVisibility(View.VISIBLE);
                        errorPrompt.setText(error);
                        errorPrompt.setTextColor(ContextCompat.getColor(activity, R.color.colorThemeRed));
                        dividerPrompt.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorThemeRed));
                    }
                } else {
                    // In case of confirmation match error
                    if (errorMessage != R.string.password_match) {
                        errorPrompt.setVisibility(View.VISIBLE);
                        errorPrompt.setText(error);
                        errorPrompt.setTextColor(ContextCompat.getColor(activity, R.color.colorThemeRed));
                        dividerPrompt.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorThemeRed));
                    } else {
                        errorPrompt.setVisibility(View.GONE);
                        dividerPrompt.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBtnEditBgPressedDark));
                    }
                }
            }
        });
    }
}
