/*
 * Shows the result of a WiFi setup as a dialog, built on TeclaDialog's inherited builder, root,
 * title and activity. setConnected and setListener must be called before the dialog is created.
 * initUI then picks a happy or sad message naming the device and the "SSID" argument. OK reports
 * onFinish(isConnected), and the title's cancel acts as OK when connected and calls onCancel
 * otherwise.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;

public class TeclaEWiFiConfigurationFragment extends TeclaDialog {

    //STATIC ATTRIBUTES
    public static final String TAG = TeclaEWiFiConfigurationFragment.class.getSimpleName();

    //PRIVATE ATTRIBUTES
    private boolean isConnected;
    /**
     * Must be set before any button is pressed; both click handlers call it without a null check.
     */
    private ConfigurationListener listener;

    //METHODS
    public void setListener(ConfigurationListener listener) {
        this.listener = listener;
    }

    /**
     * Read in initUI, so it must be set before onCreateDialog to pick the right message.
     */
    public void setConnected(boolean connected){
        isConnected = connected;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass runs first, and initUI then fills in the inherited builder, root and
        // title views.
        super.onCreateDialog(savedInstanceState);

        initUI();

        return builder.create();
    }

    private void initUI(){
        
        // The "SSID" argument is required; a missing argument bundle throws here.
        String SSID = getArguments().getString("SSID");

        setTitle(R.string.wifi_title);
        // INVISIBLE rather than GONE keeps the back button's space in the title.
        title.findViewById(R.id.back).setVisibility(View.INVISIBLE);

        root.findViewById(R.id.top).setVisibility(View.GONE);

        LinearLayout bottom = root.findViewById(R.id.buttons).findViewById(R.id.bottom);

        final Button okButton = bottom.findViewById(R.id.button);
        okButton.setText(R.string.ok_string);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFinish(isConnected);
            }
        });

        FrameLayout content = root.findViewById(R.id.content);
        ((LinearLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
        View.inflate(getContext(), R.layout.widget_wifi_configuration, content);

        LinearLayout resultLayout = root.findViewById(R.id.result_layout);
        LinearLayout resultGraphic = resultLayout.findViewById(R.id.result_graphic);
        LinearLayout bottomLayout = resultLayout.findViewById(R.id.bottom_layout);

        // Both the message button and the whole bottom layout are hidden, so only the graphic
        // result shows.
        bottomLayout.findViewById(R.id.button_message).setVisibility(View.GONE);

        TextView graphicMessage = resultGraphic.findViewById(R.id.graphic_message);
        ImageView graphicFace = resultGraphic.findViewById(R.id.face);

        bottomLayout.setVisibility(View.GONE);

        if (isConnected) {

            setSubtitle(R.string.wifi_connected_subtitle);

            // The format string takes the device name first and the SSID second.
            graphicMessage.setText(String.format(getString(R.string.wifi_connected), activity.mTeclaEHardwareManager.getDeviceName(), SSID));

            // Asignamos la image View de esta forma
            graphicFace.setImageResource(R.drawable.ic_face_happy);

        } else {
            setSubtitle(R.string.wifi_not_connected_subtitle);
            graphicMessage.setText(String.format(getString(R.string.wifi_not_connected), activity.mTeclaEHardwareManager.getDeviceName(), SSID));
            graphicFace.setImageResource(R.drawable.ic_face_sad);
        }

        graphicMessage.setTextColor(ContextCompat.getColor(activity, R.color.primaryText));
        graphicMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        // When connected, cancel runs the OK handler so the listener still gets onFinish(true).
        title.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isConnected)
                    okButton.performClick();
                else
                    listener.onCancel();

            }
        });

    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface ConfigurationListener{
        void onFinish(boolean isConnected);
        void onCancel();
    }
}
