/*
 * Builds the dialog that picks which command a chosen port and gesture should run, using the
 * arguments "PORT_ITEM", "ACTION_ITEM" and "ENABLE_RESTORE". The title names the switch and the
 * gesture, and three option rows report a command code through onCommandSelected. The codes are 0
 * for the IFTTT row, 1 for typing a key and 2 for moving to the next device, and
 * SummarySwitchFragment switches on these same numbers. The key row is hidden when the action is
 * 1. A restore button is wired to onRestoreSelected only when restore is enabled. Back only closes
 * this dialog, while cancel notifies the listener.
 */
package com.cyrolor.e.fragments.switchConfigurationFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.TeclaDialog;
import com.cyrolor.e.utils.SwitchConfigActionListener;

public class CommandSwitchFragment extends TeclaDialog {



    public static final String TAG = ActionSwitchFragment.class.getSimpleName();
    SwitchConfigActionListener listener;
    public void setListener(SwitchConfigActionListener listener){
        this.listener = listener;
    }

    /**
     * Indexed by the port argument, so the port must lie inside this resource array.
     */
    String teclaSwitches[] = Tecla.resources.getStringArray(R.array.tecla_switches);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final int port = getArguments().getInt("PORT_ITEM");
        final int action = getArguments().getInt("ACTION_ITEM");
        boolean enableRestore = getArguments().getBoolean("ENABLE_RESTORE");

        // For action 0 the press string fills the second placeholder, and for any other value,
        // such as 1, the long press string is used.
        setTitle(String.format(getString(R.string.teclae_switch_action_title), teclaSwitches[port], (action == 0)?getString(R.string.teclae_press):getString(R.string.teclae_longPress)));
        setSubtitle(R.string.teclae_switch_command_subtitle);

        title.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back handler in ActionSwitchFragment, this one does not notify the
                // listener.
                onBackPressed();
            }
        });


        title.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfigCancel();

            }
        });

        root.findViewById(R.id.search).setVisibility(View.GONE);
        root.findViewById(R.id.buttons).setVisibility(View.GONE);

        FrameLayout content = root.findViewById(R.id.content);
        content.setPadding(0,0,0,0);


        View.inflate(getContext(), R.layout.fragment_switch_command_pick, content);


        /**
         *
         * IFTTT
         *
         */

        //Root
        final View ifttt =  root.findViewById(R.id.ifttt);

        //Icon
        ImageView iftttimageView = ifttt.findViewById(R.id.image);
        iftttimageView.setImageDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_if));

        //Title
        TextView iftttTitle = ifttt.findViewById(R.id.title);
        iftttTitle.setText(R.string.teclae_switch_command_ifttt_title);
        iftttTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        //Summary
        TextView iftttSummary = ifttt.findViewById(R.id.summary);
        iftttSummary.setText(R.string.teclae_switch_command_ifttt_summary);
        iftttSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        ifttt.findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command code 0 is the IFTTT option; the port and action are passed through
                // unchanged so the listener receives the whole selection.
                listener.onCommandSelected(port, action, 0);
            }
        });

        /**
         *
         * Type Key
         *
         */

        if(action == 1){
            // The key row is removed for long press, so a long press can only be given command 0
            // or 2.
            root.findViewById(R.id.type_key_layout).setVisibility(View.GONE);
        } else {

            //Root
            final View type_key =  root.findViewById(R.id.type_key);

            //Icon
            ImageView type_keyimageView = type_key.findViewById(R.id.image);
            type_keyimageView.setImageDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_keyboard));

            //Title
            TextView type_keyTitle = type_key.findViewById(R.id.title);
            type_keyTitle.setText(R.string.teclae_switch_command_key_title);
            type_keyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            //Summary
            TextView type_keySummary = type_key.findViewById(R.id.summary);
            type_keySummary.setText(R.string.teclae_switch_command_key_summary);
            type_keySummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            type_key.findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Command code 1, typing a key, is reachable only when the action is 0.
                    listener.onCommandSelected(port, action, 1);

                }
            });
        }



        /**
         *
         * Next Device
         *
         */

        //Root
        final View next_device =  root.findViewById(R.id.next_device);

        //Icon
        ImageView next_deviceimageView = next_device.findViewById(R.id.image);
        next_deviceimageView.setImageDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_next_device));

        //Title
        TextView next_deviceTitle = next_device.findViewById(R.id.title);
        next_deviceTitle.setText(R.string.teclae_switch_command_nextDevice_title);
        next_deviceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        //Summary
        TextView next_deviceSummary = next_device.findViewById(R.id.summary);
        next_deviceSummary.setText(R.string.teclae_switch_command_nextDevice_summary);
        next_deviceSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);


        next_device.findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command code 2 is the next-device option and is offered for both gestures.
                listener.onCommandSelected(port, action, 2);

            }
        });

        /**
         *
         * Restore
         *
         */

        LinearLayout restoreLayout = root.findViewById(R.id.button_container);
        Button restoreButton = restoreLayout.findViewById(R.id.button);

        // The button is found inside button_container, so its label and state live in that layout
        // and not in the hidden buttons area.
        restoreButton.setText(getString(R.string.teclae_restore));
        // The container, the button's clickability and its enabled state all follow the one
        // ENABLE_RESTORE flag, which defaults to false when the argument is missing.
        restoreLayout.setEnabled(enableRestore);
        restoreButton.setClickable(enableRestore);
        restoreButton.setEnabled(enableRestore);


        // When restore is disabled no click listener is attached, so the greyed button does
        // nothing even if it receives a tap.
        if(enableRestore){
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRestoreSelected(port, action);
                }
            });
        }

        return builder.create();
    }


}
