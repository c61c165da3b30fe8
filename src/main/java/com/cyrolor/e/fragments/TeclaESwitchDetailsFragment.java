/*
 * Shows what one switch port does, using the PortItem passed as "PORT_ITEM". It fills a header
 * with the port's button and action, a press row naming the typed button, and a long-press row,
 * then styles a restore button.
 */
package com.cyrolor.e.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;

public class TeclaESwitchDetailsFragment extends Fragment {

    private View rootView;

    MainActivity activity;

    /**
     * Read from the arguments in onCreateView; only getButton and getAction are used.
     */
    TeclaESwitchesFragment.PortItem portItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        // Find View
        rootView = inflater.inflate(R.layout.fragment_teclae_switch_details, container, false);

        // The argument is required; without it the calls on portItem below throw.
        portItem = (TeclaESwitchesFragment.PortItem) getArguments().getSerializable("PORT_ITEM");

        View press = rootView.findViewById(R.id.press);
        View longPress = rootView.findViewById(R.id.long_press);

        // Both rows include the same layout, so the same icon, title and summary ids are looked up
        // inside each container.
        ImageView pressIcon = press.findViewById(R.id.icon);
        ImageView longPressIcon = longPress.findViewById(R.id.icon);

        TextView pressTitle = press.findViewById(R.id.title);
        TextView pressDescription = press.findViewById(R.id.summary);
        TextView longPressTitle = longPress.findViewById(R.id.title);
        TextView longPressDescription = longPress.findViewById(R.id.summary);

        View header = rootView.findViewById(R.id.header);
        TextView headerText = header.findViewById(R.id.name);
        View headerIcon = header.findViewById(R.id.icon);
        // The header's icon is hidden, leaving only the "button | action" text.
        headerIcon.setVisibility(View.GONE);

        View button = rootView.findViewById(R.id.button_container);
        Button restore = button.findViewById(R.id.button);

        pressTitle.setText(getString(R.string.teclae_press));
        // setTextSize with one argument uses scaled pixels.
        pressTitle.setTextSize(16);
        pressTitle.setTextColor(getResources().getColor(R.color.black));

        // For a button "A" this reads the teclae_type text followed by " 'A'".
        pressDescription.setText(getString(R.string.teclae_type) + " '" + portItem.getButton() + "'");
        pressDescription.setTextColor(getResources().getColor(R.color.colorAccent));
        pressDescription.setTextSize(12);

        longPressTitle.setText(getString(R.string.teclae_longPress));
        longPressTitle.setTextSize(16);
        longPressTitle.setTextColor(getResources().getColor(R.color.black));

        longPressDescription.setText(getString(R.string.teclae_next));
        longPressDescription.setTextColor(getResources().getColor(R.color.colorAccent));
        longPressDescription.setTextSize(12);

        headerText.setText(portItem.getButton() + " | " + portItem.getAction());
        headerText.setTextColor(getResources().getColor(R.color.black));

        restore.setText(getString(R.string.teclae_restore));
        // The restore button is only labelled and styled here; no click handler is set on it in
        // this method.
        restore.setBackground(getResources().getDrawable(R.drawable.round_unpressed_gray));
        
        pressIcon.setVisibility(View.VISIBLE);
        longPressIcon.setVisibility(View.VISIBLE);
        
        pressIcon.setImageResource(R.drawable.ic_keyboard);
        longPressIcon.setImageResource(R.drawable.ic_next_device);

        return rootView;
    }

}
