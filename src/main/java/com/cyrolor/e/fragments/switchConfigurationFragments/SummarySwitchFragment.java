/*
 * Shows the last step of a switch configuration, built from the arguments port, action, command
 * and DEVICE_NAME, and confirms the setup through its finish button. The command code, 0 to 2 as
 * produced by the command picker, chooses the title, the target icon and whether an extra message
 * is shown. The action code chooses the icon drawn onto a white circular bubble. A label combines
 * the switch name, the gesture and the device name. Finish calls onConfigurationFinish at once
 * when a network is connected. Otherwise the call waits for the activity's requirement check to
 * succeed through a CheckRequirements callback.
 */
package com.cyrolor.e.fragments.switchConfigurationFragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.TeclaDialog;
import com.cyrolor.e.utils.SwitchConfigActionListener;

public class SummarySwitchFragment extends TeclaDialog {

    public static final String TAG = SummarySwitchFragment.class.getSimpleName();
    SwitchConfigActionListener listener;
    public void setListener(SwitchConfigActionListener listener){
        this.listener = listener;
    }

    String teclaSwitches[] = Tecla.resources.getStringArray(R.array.tecla_switches);
    /**
     * Kept as a field because both bubble helpers search inside it; it is assigned before either
     * helper is called.
     */
    private FrameLayout content;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final int port = getArguments().getInt("PORT_ITEM");
        final int action = getArguments().getInt("ACTION_ITEM");
        final int command = getArguments().getInt("COMMAND_ITEM");
        final String board = getArguments().getString("DEVICE_NAME");

        setSubtitle(R.string.summary);

        title.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Only the top button of the buttons area is hidden; the bottom one becomes the finish
        // button.
        root.findViewById(R.id.buttons).findViewById(R.id.top).setVisibility(View.GONE);

        Button finishButton = root.findViewById(R.id.buttons).findViewById(R.id.bottom).findViewById(R.id.button);
        finishButton.setText(R.string.finish);

        content = root.findViewById(R.id.content);
        View.inflate(getContext(), R.layout.widget_summary, content);

        FrameLayout details = content.findViewById(R.id.details);
        // The simple details layout is inflated into the details frame, which is why the summary
        // message is looked up in details and not in content.
        View.inflate(getContext(), R.layout.widget_summary_simple, details);

        TextView summaryLabel = (TextView) content.findViewById(R.id.label).findViewById(R.id.text);

        // For port 0, action 1 and device name B, the label is formatted with teclaSwitches[0],
        // the long press string and B; a missing DEVICE_NAME gives null, which String.format
        // prints as "null".
        summaryLabel.setText(String.format(getString(R.string.teclae_switch_summary_title), teclaSwitches[port], (action == 0)?getString(R.string.teclae_press):getString(R.string.teclae_longPress), board));

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a connection the configuration finishes right away; without one the
                // activity is asked to check requirements first, and only its onSuccess finishes.
                if(Tecla.isConnectedToNetwork()){
                    listener.onConfigurationFinish(port, action, command);
                } else {
                    activity.checkSwitchConfigRequirements(new CheckRequirements() {
                        @Override
                        public void onSuccess() {
                            listener.onConfigurationFinish(port, action, command);
                        }
                    });
                }


            }
        });

        TextView summaryMessage = (TextView) details.findViewById(R.id.text);
        // Hidden by default, and only command 0 shows it with its own text.
        summaryMessage.setVisibility(View.GONE);

        // A command outside 0 to 2 leaves the title unset and the target bubble empty.
        switch(command){

            case 0:

                setTitle(R.string.teclae_switch_command_ifttt_title);
                setTargetDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_if));
                summaryMessage.setText(R.string.teclae_switch_summary_ifttt);
                summaryMessage.setVisibility(View.VISIBLE);
                break;

            case 1:

                setTitle(R.string.teclae_switch_command_key_title);
                setTargetDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_keyboard));
                break;

            case 2:

                setTitle(R.string.teclae_switch_command_nextDevice_title);
                setTargetDrawable(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_next_device));
                break;

            default: break;

        }

        // An action other than 0 or 1 leaves the action bubble without an image.
        switch (action){
            case 0:

                setActionDrawable(Tecla.drawableToBitmap(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_press)));
                break;
            case 1:

                setActionDrawable(Tecla.drawableToBitmap(ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_long_press)));
                break;
            default: break;
        }


        return builder.create();
    }

    // Draws the action icon on top of a white circular bubble
    private void setActionDrawable(Bitmap icon){

        // Bubble size in pixels, used for both the width and the height of the bitmap.
        int TARGET_BUBBLE = getResources().getDimensionPixelSize(R.dimen.TARGET_BUBBLE);

        // With a 96 px bubble the radius is 48, so the circle is centred at (48, 48) and touches
        // all four edges.
        int TARGET_BUBBLE_RADIUS = TARGET_BUBBLE / 2;

        Bitmap bmp = Bitmap.createBitmap(TARGET_BUBBLE, TARGET_BUBBLE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.white));
        canvas.drawCircle(TARGET_BUBBLE_RADIUS, TARGET_BUBBLE_RADIUS, TARGET_BUBBLE_RADIUS, paint);

        Paint paintTransparent = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The icon is scaled to the full bubble size and drawn at the origin over the white
        // circle, so the icon's transparent areas let the white show through.
        final Bitmap scaledBitMap = Bitmap.createScaledBitmap(icon, TARGET_BUBBLE, TARGET_BUBBLE, true);
        canvas.drawBitmap(scaledBitMap, 0, 0, paintTransparent);



        // The bubble ImageView is found under the bubbles view inside content, which
        // setTargetDrawable also uses for its own image.
        ImageView bubbleView = content.findViewById(R.id.bubbles).findViewById(R.id.action);
        bubbleView.setImageDrawable(new BitmapDrawable(getResources(), bmp));

    }

    private void setTargetDrawable(Drawable icon){
        ImageView targetImageView = content.findViewById(R.id.bubbles).findViewById(R.id.target);
        targetImageView.setImageDrawable(icon);
    }


    /**
     * Passed to activity.checkSwitchConfigRequirements; its onSuccess is where the finish handler
     * completes the configuration when no network was connected.
     */
    public interface CheckRequirements {
        void onSuccess();
    }


}
