/*
 * Builds a dialog for writing a message to the contact held in the ButtonModel passed under
 * "SUMMARY_BUTTON". The button's action picks the form: an email action shows the address and a
 * subject field, and any other action shows the phone number and hides the subject. Both the Next
 * button and the message field's editor action lead to showSummary. That method copies the typed
 * subject and body into the button's intent as extras and hands the button to the activity's
 * showSummary. The root view, builder and activity used here come from TeclaDialog.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;

public class ComposeMessageFragment extends TeclaDialog{
    public static final String TAG = ComposeMessageFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Called before root or builder are used below, since both come from TeclaDialog.
        super.onCreateDialog(savedInstanceState);
        final ButtonModel button = (ButtonModel) getArguments().getSerializable("SUMMARY_BUTTON");
        setTitle(R.string.message_contact);
        FrameLayout content = root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_compose_message, content);
        final LinearLayout toLayout = root.findViewById(R.id.to_layout);
        final LinearLayout subjectLayout = root.findViewById(R.id.subject_layout);
        final LinearLayout messageLayout = root.findViewById(R.id.message_layout);
        // The three rows share child ids (edit, label, helper), so each lookup is scoped to its
        // own row layout rather than to root.
        final EditText messageEditText = messageLayout.findViewById(R.id.edit);
        final EditText subjectEditText = subjectLayout.findViewById(R.id.edit);
        final TextView contactHelper = toLayout.findViewById(R.id.helper);
        final TextView titleTo = toLayout.findViewById(R.id.label);
        final TextView titleSubject = subjectLayout.findViewById(R.id.label);
        final TextView titleMessage = messageLayout.findViewById(R.id.label);
        root.findViewById(R.id.top).setVisibility(View.GONE);
        contactHelper.setVisibility(View.VISIBLE);
        ViewGroup buttons = root.findViewById(R.id.buttons);
        final Button finishButton = buttons.findViewById(R.id.bottom).findViewById(R.id.button);
        finishButton.setText(R.string.next_string);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showSummary(button, messageEditText, subjectEditText);
            }
        });
        titleTo.setText(getResources().getString(R.string.to_recipients_string));
        titleTo.setTextColor(getResources().getColor(R.color.secondaryText));
        titleSubject.setText(getResources().getString(R.string.subject_string));
        titleMessage.setText(getResources().getString(R.string.message_string));
        messageEditText.setHint(getResources().getString(R.string.message_hint));
        subjectEditText.setHint("");
        Tecla.getInstance().showKeyboard(getContext());
        // The recipient field only displays the contact name; making it neither focusable nor
        // clickable keeps the user from editing it.
        final EditText contactNameTextView = toLayout.findViewById(R.id.edit);
        contactNameTextView.setFocusable(false);
        contactNameTextView.setClickable(false);
        contactNameTextView.setTextColor(getResources().getColor(R.color.secondaryText));
        toLayout.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Every editor action, including the Enter key, finishes the message the same way
                // as the Next button, whatever the actionId.
                showSummary(button, messageEditText, subjectEditText);
                return true; // consume.
            }
        });
        // With no button, the recipient row keeps its layout defaults and no field is given focus;
        // the dialog is still built and returned.
        if(button != null) {
            contactNameTextView.setText(button.getName());
            // Email case: the helper line shows the address from the intent extra, and the subject
            // row is shown and focused first.
            if("com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT".equals(button.getAction())){
                contactHelper.setText(button.getIntent().getStringExtra("com.cyrolor.e.receiver.EXTRA_EMAIL_ADDRESS"));
                subjectLayout.setVisibility(View.VISIBLE);
                titleSubject.setVisibility(View.VISIBLE);
                subjectEditText.setVisibility(View.VISIBLE);
                subjectEditText.setFocusable(true);
                subjectEditText.requestFocus();
            } else{
                // Any other action is handled as a phone message: the helper shows the number, the
                // subject row is removed and focus goes to the message body.
                contactHelper.setText(button.getIntent().getStringExtra("com.cyrolor.e.receiver.EXTRA_PHONE_NUMBER"));
                subjectLayout.setVisibility(View.GONE);
                titleSubject.setVisibility(View.GONE);
                subjectEditText.setVisibility(View.GONE);
                messageEditText.setFocusable(true);
                messageEditText.requestFocus();
            }

        }
        return builder.create();
    }
    /**
     * Both fields are written even when the subject row is hidden, so a phone message carries the
     * subject field's text as EXTRA_MESSAGE_SUBJECT. The intent from getIntent gets the extras and
     * is set back on the button. A null button skips this step and is still passed on as null.
     */
    private void showSummary(final ButtonModel button, final EditText messageEditText, final EditText subjectEditText) {
        if (button != null) {
            Intent intent = button.getIntent();
            intent.putExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_CONTENT", messageEditText.getText().toString());
            intent.putExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_SUBJECT", subjectEditText.getText().toString());
            button.setIntent(intent);
        }
        activity.showSummary(button);
    }

}
