/*
 * Builds a wizard dialog that asks for an assistant command text and, on Next, wraps it as a
 * ButtonModel for MainActivity.showSummary. It reuses the generic dialog_wizard layout, hiding its
 * bottom and search areas and inflating dialog_alexa_command into the content frame. The Next
 * button stays disabled until the trimmed text has at least 3 characters. The keyboard's Next
 * action either marks the field as empty or clicks Next. Back only dismisses the dialog, while
 * cancel asks the activity to abandon the whole command configuration.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.receivers.RemoteReceiver;
import com.cyrolor.e.utils.ConverterUtil;

public class AlexaCommandFragment extends DialogFragment {
	public static final String TAG = AlexaCommandFragment.class.getSimpleName();
	private Button buttonNext;
	private MainActivity activity;

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_wizard, null);
		builder.setView(root);

		// Cast to MainActivity because showSummary and cancelCommandConfig are called on it;
		// hosting in another activity type throws.
		activity = (MainActivity) getActivity();

		LinearLayout title = (LinearLayout) root.findViewById(R.id.titlebar);
		((TextView) title.findViewById(R.id.title)).setText(Tecla.resources.getString(R.string.alexa));
		ImageButton btnBack = (ImageButton) title.findViewById(R.id.back);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlexaCommandFragment.this.dismiss();
			}
		});

		ImageButton btnCancel = (ImageButton) title.findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.cancelCommandConfig();
			}
		});

		root.findViewById(R.id.bottom).setVisibility(View.GONE);
		root.findViewById(R.id.search).setVisibility(View.GONE);

		FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
		View.inflate(getActivity(), R.layout.dialog_alexa_command, content);
		content.setPadding(0, 0, 0, 0);

		View messageView = root.findViewById(R.id.title_alexa);
		// The value from convertPixelsToDp(8) is used directly as padding. The message gets it
		// vertically, and the command row gets twice it horizontally.
		int spacing = ConverterUtil.convertPixelsToDp(8);
		messageView.setPadding(0, spacing, 0, spacing);


		TextView message = (TextView) messageView.findViewById(R.id.text);
		message.setText(Tecla.resources.getString(R.string.alexa_type));
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		message.setPadding(0, 0, 0, 0);

		View commandView = root.findViewById(R.id.command);
		commandView.setPadding(2 * spacing, spacing, 2 * spacing, spacing);
		TextView commandLabel = (TextView) commandView.findViewById(R.id.label);
		commandLabel.setTypeface(null, Typeface.BOLD);
		commandLabel.setText(Tecla.resources.getString(R.string.alexa_name_command));

		final EditText commandEdit = (EditText) commandView.findViewById(R.id.edit);

		commandEdit.setHint(Tecla.resources.getString(R.string.alexa_command_hint));
		commandEdit.setContentDescription(Tecla.resources.getString(R.string.alexa_type));
		commandEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed length decides: "ab " trims to 2 and disables Next, while "abc" enables
				// it. Every edit also clears the empty-field marking on the command name.
				if (s.toString().trim().length() < 3) {
					enableButton(false);
				} else {
					enableButton(true);
				}
				Tecla.editEmptyField(root, false, getResources().getString(R.string.command_name));
			}
		});

		commandView.findViewById(R.id.helper).setVisibility(View.GONE);

		View top = root.findViewById(R.id.top);
		buttonNext = (Button) top.findViewById(R.id.button);
		// enableButton dereferences buttonNext, so it must be assigned first. Next starts disabled
		// because the field starts empty.
		enableButton(false);
		buttonNext.setText(R.string.next_string);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is used both as the extra sent with the command intent and as
				// the button's display name.
				String buttonName = commandEdit.getText().toString().trim();
				Intent intent = RemoteReceiver.getIntent("com.cyrolor.e.receiver.ACTION_ALEXA_COMMAND");
				intent.putExtra("com.cyrolor.e.receiver.EXTRA_ALEXA_TEXT", buttonName);
				ButtonModel btn = new ButtonModel(intent);
				btn.setName(buttonName);
				activity.showSummary(btn);
			}
		});

		commandEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String buttonName = commandEdit.getText().toString().trim();
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// length <= 2 matches the watcher's threshold, so performClick below only runs
					// when Next is already enabled.
					if (buttonName == null || buttonName.length() <= 2) {
						Tecla.editEmptyField(root, true, getResources().getString(R.string.command_name));
					} else {
						buttonNext.performClick();
					}
					handled = true;
				}
				return handled;
			}
		});

		return builder.create();
	}

	/**
	 * Sets enabled and clickable together so the button neither looks active nor reacts to clicks
	 * while the text is too short.
	 */
	private void enableButton(boolean value) {
		buttonNext.setEnabled(value);
		buttonNext.setClickable(value);
	}
}
