/*
 * Builds the dialog that asks which gesture on one switch port, press or long press, should be
 * configured, and reports the choice through a SwitchConfigActionListener. The port index and
 * whether a back control is shown come from the fragment arguments "PORT_ITEM" and
 * "PORT_SHOW_BACK". The title is formatted from two resource string arrays indexed by that port.
 * Each option row is filled in after a layout is inflated into the content frame. setListener must
 * be called before the user can click, because every click handler here dereferences the listener.
 */
package com.cyrolor.e.fragments.switchConfigurationFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.TeclaDialog;
import com.cyrolor.e.utils.SwitchConfigActionListener;

public class ActionSwitchFragment extends TeclaDialog {


    public static final String TAG = ActionSwitchFragment.class.getSimpleName();
    SwitchConfigActionListener listener;
    public void setListener(SwitchConfigActionListener listener){
        this.listener = listener;
    }

    /**
     * Both arrays are read when the fragment object is constructed, and both are indexed by the
     * same port, so the port must be a valid index in each of them.
     */
    String teclaSwitches[] = Tecla.resources.getStringArray(R.array.tecla_switches);
    String teclaSwitchesTypes[] = Tecla.resources.getStringArray(R.array.tecla_switches_actions);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The return value is ignored: the dialog handed back is the one created from builder at
        // the end, after the inherited title and root views have been filled in.
        super.onCreateDialog(savedInstanceState);
        // A missing key gives 0 for getInt and false for getBoolean, so a missing port falls back
        // to the first switch and the back control is hidden.
        final int port = getArguments().getInt("PORT_ITEM");
        boolean showBack = getArguments().getBoolean("PORT_SHOW_BACK");




        // With port 2, teclaSwitches[2] and teclaSwitchesTypes[2] fill the two placeholders of the
        // title format.
        setTitle(String.format(getString(R.string.teclae_switch_action_title), teclaSwitches[port], teclaSwitchesTypes[port]));
        setSubtitle(R.string.teclae_switch_action_subtitle);

        if(showBack){
            title.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog handles the back step itself first, and then the listener is told
                    // so it can show the previous step.
                    onBackPressed();
                    listener.onBackPressed();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the back control's space, so the header layout does
            // not shift.
            title.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        }

        title.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfigCancel();

            }
        });

        root.findViewById(R.id.search).setVisibility(View.GONE);
        root.findViewById(R.id.buttons).setVisibility(View.GONE);

        FrameLayout content = root.findViewById(R.id.content);
        // Removes the frame's padding so the inflated option rows fill it edge to edge.
        content.setPadding(0,0,0,0);


        // Passing content as the parent attaches the inflated layout to it, which is what lets the
        // press and long_press lookups below find their rows.
        View.inflate(getContext(), R.layout.fragment_switch_action_pick, content);


        /**
         ** Press
         **/

        final View press =  root.findViewById(R.id.press);

        ImageView pressimageView = press.findViewById(R.id.image);
        pressimageView.setImageDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_press));

        TextView deviceTitle = press.findViewById(R.id.title);
        deviceTitle.setText(R.string.teclae_press);
        deviceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView deviceSummary = press.findViewById(R.id.summary);
        deviceSummary.setVisibility(View.GONE);


        // The click is bound to the row's widget child, not to the whole row view.
        press.findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action code 0 means press; the command and summary dialogs treat ACTION_ITEM 0
                // as press and any other value as long press.
                listener.onActionSelected(port, 0);
            }
        });

        /**
         ** Long Press
         **/

        final View longPress =  root.findViewById(R.id.long_press);

        ImageView longPressimageView = longPress.findViewById(R.id.image);
        longPressimageView.setImageDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_long_press));

        TextView longPressTitle = longPress.findViewById(R.id.title);
        longPressTitle.setText(R.string.teclae_longPress);
        longPressTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView longPressSummary = longPress.findViewById(R.id.summary);
        longPressSummary.setVisibility(View.GONE);


        longPress.findViewById(R.id.widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action code 1 means long press.
                listener.onActionSelected(port, 1);
            }
        });


        return builder.create();
    }




}
