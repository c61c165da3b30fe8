/*
 * Builds an AlertDialog from the wizard layout that offers two Alexa options. The "command" row
 * hands off to the activity's showAlexaCommand. The "talk" row wraps the ALEXA_RECORD receiver
 * action in a ButtonModel and passes it to showSummary. The back button closes only this dialog,
 * and the cancel button asks the activity to cancel command configuration. The host activity has
 * to be a MainActivity, because it is cast to one and every handler calls into it.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.receivers.RemoteReceiver;
import com.cyrolor.e.utils.ConverterUtil;

public class AlexaPickerFragment extends DialogFragment {

    public final static String TAG = AlexaPickerFragment.class.getSimpleName();
    private MainActivity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_wizard, null);

        builder.setView(root);

        // The cast throws ClassCastException if the host is not a MainActivity. The click
        // listeners below use this field rather than calling getActivity again.
        activity = (MainActivity) getActivity();

        LinearLayout title = (LinearLayout) root.findViewById(R.id.titlebar);
        TextView textView = (TextView) title.findViewById(R.id.title);
        textView.setText(Tecla.resources.getString(R.string.alexa));

        ImageButton btnBack = (ImageButton) title.findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back leaves only this picker; the rest of the configuration flow stays open.
                AlexaPickerFragment.this.dismiss();
            }
        });

        ImageButton btnCancel = (ImageButton) title.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel goes to the activity instead, so it can end the whole
                // command-configuration flow and not just this dialog.
                activity.cancelCommandConfig();
            }
        });

        // This dialog has no wizard buttons or search field. Zero padding on the content lets the
        // Alexa rows fill its full width.
        root.findViewById(R.id.buttons).setVisibility(View.GONE);
        root.findViewById(R.id.search).setVisibility(View.GONE);

        FrameLayout content = (FrameLayout) root.findViewById(R.id.content);
        content.setPadding(0,0,0,0);
        View.inflate(getActivity(), R.layout.dialog_alexa, content);

        View titleAlexa = root.findViewById(R.id.title_alexa);
        // Only top and bottom padding change, through the setPadding helper below.
        setPadding(titleAlexa, 8);

        TextView titleAlexaText = (TextView) titleAlexa.findViewById(R.id.text);
        titleAlexaText.setText(Tecla.resources.getString(R.string.alexa_select));
        titleAlexaText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleAlexaText.setPadding(0,0,0,0);

        View command = root.findViewById(R.id.command);
        setPadding(command.findViewById(R.id.widget), 8);

        ImageView commandImage = (ImageView) command.findViewById(R.id.image);
        commandImage.setImageDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_send));

        TextView commandTitle = (TextView) command.findViewById(R.id.title);
        commandTitle.setText(Tecla.resources.getString(R.string.alexa_command));
        commandTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView commandSummary = (TextView) command.findViewById(R.id.summary);
        commandSummary.setText(Tecla.resources.getString(R.string.alexa_command_send));
        commandSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // The listener sits on the inner widget view of the row, which is also the view that gets
        // the vertical padding.
        command.findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showAlexaCommand();
            }
        });

        View talk = root.findViewById(R.id.talk);
        setPadding(talk.findViewById(R.id.widget), 8);

        ImageView talkImage = (ImageView) talk.findViewById(R.id.image);
        talkImage.setImageDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_talk));

        TextView talkTitle = (TextView) talk.findViewById(R.id.title);
        talkTitle.setText(Tecla.resources.getString(R.string.alexa_talk));
        talkTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView talkSummary = (TextView) talk.findViewById(R.id.summary);
        talkSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        talkSummary.setText(Tecla.resources.getString(R.string.alexa_talk_listen));

        talk.findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The same action string gives both the intent and the displayed name, so the
                // summary names the command the receiver will handle.
                ButtonModel btn = new ButtonModel(RemoteReceiver.getIntent("com.cyrolor.e.receiver.ACTION_ALEXA_RECORD"));
                btn.setName(RemoteReceiver.getLabel("com.cyrolor.e.receiver.ACTION_ALEXA_RECORD"));

                activity.showSummary(btn);
            }
        });

        // One LayoutParams object is shared by both icons, so they get identical size and margins.
        LinearLayout.LayoutParams params = getImageLayoutParams();
        commandImage.setLayoutParams(params);
        talkImage.setLayoutParams(params);

        return builder.create();
    }

    /**
     * Converts the value with ConverterUtil.convertPixelsToDp and applies it to top and bottom
     * only, leaving left and right at 0.
     */
    private void setPadding(View view, int padding) {
        int paddingDp = ConverterUtil.convertPixelsToDp(padding);
        view.setPadding(0, paddingDp, 0, paddingDp);
    }

    /**
     * Width equals height, which makes a square icon: 24 converted, with 8 converted as left and
     * right margins and none above or below.
     */
    private LinearLayout.LayoutParams getImageLayoutParams() {
        int width = ConverterUtil.convertPixelsToDp(24.0F);
        int height = width;
        int margin = ConverterUtil.convertPixelsToDp(8.0F);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(margin, 0, margin, 0);
        return layoutParams;
    }
}
