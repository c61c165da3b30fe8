/*
 * Shows the last step of configuring a command button: a dialog with an action bubble, a target
 * bubble, the button's name and details taken from its intent, plus Test and Finish buttons.
 * onCreateDialog lets the base class inflate the wizard layout into root, adds the summary layout
 * to its content area, reads the ButtonModel from the arguments and then calls fillSummary, which
 * picks a details layout by the intent action and fills it. Test broadcasts the button's intent
 * locally, while Finish hands the button to the remote tab fragment and ends command
 * configuration. setActionDrawable draws the action bubble either at once or when Picasso delivers
 * the button's image.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.PicassoHelper;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SummaryFragment extends TeclaDialog {

  public static final String TAG = SummaryFragment.class.getSimpleName();

  // Views
  ImageButton backButton;
  ImageButton btnCancel;
  Button testButton;
  Button finishButton;
  private FrameLayout content;

  // Command class
  private ButtonModel button;

  /**
   * Read from the SUMMARY_REPLACE_BUTTON argument in fillSummary and passed to addAction when
   * Finish is pressed; it stays false when the argument is absent.
   */
  private boolean replace = false;

  // Summary Views
  private TextView labelView;
  // Picasso holds a Target only weakly, so the summary keeps its own until the picture arrives.
  private Target actionTarget;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Must run first: the base class inflates root and sets activity and the title bar, which the
    // code below and the click listeners use.
    super.onCreateDialog(savedInstanceState);

    setTitle(R.string.summary);

    // Get button views
    testButton = root.findViewById(R.id.buttons).findViewById(R.id.top).findViewById(R.id.button);
    // Both action buttons share one button id, so each is found through its top or bottom wrapper
    // first.
    finishButton = root.findViewById(R.id.buttons).findViewById(R.id.bottom).findViewById(R.id.button);
    testButton.setText(R.string.test);
    finishButton.setText(R.string.finish);

    // Content
    content = root.findViewById(R.id.content);
    View.inflate(getContext(), R.layout.widget_summary, content);

    // Get command from arguments
    button = (ButtonModel) getArguments().getSerializable("SUMMARY_BUTTON");

    // Hide keyboard if it is open
    Tecla.getInstance().hideKeyboard(getContext());

    // Fill summary
    fillSummary();

    // Set views
    Dialog dialog = new Dialog(getActivity());
    // root is placed in a new untitled Dialog, and that Dialog is what this fragment returns.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(root);
    return dialog;
  }

  private void fillSummary() {
    Log.d(TAG, "fillSummary");
    Intent intent = button.getIntent();
    String action = intent.getAction();

    replace = getArguments().getBoolean("SUMMARY_REPLACE_BUTTON", false);

    // Summary Layout
    FrameLayout details = content.findViewById(R.id.details);
    // Message and email actions get the layout with recipient and message fields, and every other
    // action gets the simple layout; the switch below relies on the view ids of whichever layout
    // was chosen.
    if ("com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT".equals(action)
        || "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT".equals(action)) {
      View.inflate(getContext(), R.layout.widget_summary_message, details);
    } else {
      View.inflate(getContext(), R.layout.widget_summary_simple, details);
    }

    if ("com.cyrolor.e.receiver.ACTION_HARMONY".equals(action)) {
      // For Harmony the command's data value is cast to HarmonyActivityEntity and stored on the
      // intent, so the value must be of that type.
      intent.putExtra("com.cyrolor.com.EXTRA_HARMONY", (HarmonyActivityEntity) button.getCommandDataValue());
      if (button.getImage() != null) {
        // The image loads asynchronously, so the action bubble stays empty until onBitmapLoaded
        // runs; if the button has no image, or loading fails, the bubble is never drawn.
        PicassoHelper.getInstance().loadImageIntoTarget(button.getImage(), actionTarget = new Target() {
          @Override
          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The picture can arrive after the summary has closed; getResources then throws.
            if (isAdded())
              setActionDrawable(bitmap);
          }

          @Override
          public void onBitmapFailed(Drawable drawable) {}

          @Override
          public void onPrepareLoad(Drawable drawable) {}
        });
      }
    } else {
      // Every action other than Harmony draws the bubble at once from the button's own drawable,
      // converted to a bitmap so it can serve as the cutout mask.
      setActionDrawable(Tecla.drawableToBitmap(button.getActionDrawable()));
    }
    setTargetDrawable(button.getTargetDrawable());

    // Title
    labelView = content.findViewById(R.id.label).findViewById(R.id.text);
    labelView.setText(button.getName());

    // Test Button
    testButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent btnIntent = button.getIntent();
        Log.d(TAG, "Sending local broadcast " + btnIntent.getAction());
        // Uses activity from the base class; the intent goes out through LocalBroadcastManager, so
        // only receivers registered locally in this process get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(btnIntent);
      }
    });

    // Finish Button
    finishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        RemoteTabFragment remoteTabFragment = (RemoteTabFragment) activity.getRemoteFragment().getRemoteTabFragment();
        // The remote tab fragment must be a RemoteTabFragment for this cast; replace tells
        // addAction whether the button replaces an existing one.
        remoteTabFragment.addAction(button, replace);
        activity.finishCommandConfig();
      }
    });

    // Extras
    switch (action) {
      case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
        // Display number
        details.findViewById(R.id.text).setVisibility(View.VISIBLE);
        TextView phoneNumber = details.findViewById(R.id.text);
        // Joins the number and its type with a space; for example, 12345 and Mobile give "12345
        // Mobile".
        String phoneText = String.format("%1s %2s", intent.getStringExtra("com.cyrolor.e.receiver.EXTRA_PHONE_NUMBER"), intent.getStringExtra("com.cyrolor.e.receiver.EXTRA_PHONE_NUMBER_TYPE"));
        phoneNumber.setText(phoneText);

        break;
      case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
        // Show subject edittext
        LinearLayout subjectLayout = details.findViewById(R.id.subject_layout);
        TextView subjectLabel = subjectLayout.findViewById(R.id.label);
        EditText subjectEditText = subjectLayout.findViewById(R.id.edit);
        View subjectDivider = subjectLayout.findViewById(R.id.divider);
        // The subject extra must be present, because equals is called on it. An empty subject
        // hides only the edit text, and the subject label and row are still shown below.
        if (intent.getStringExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_SUBJECT").equals("")) {
          subjectEditText.setVisibility(View.GONE);
        }
        subjectEditText.setText(intent.getStringExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_SUBJECT"));
        // The field is made read-only, so the summary shows the subject but it cannot be edited.
        subjectEditText.setFocusable(false);
        subjectEditText.setClickable(false);
        subjectEditText.setEnabled(false);
        subjectEditText.setTextColor(getResources().getColor(R.color.secondaryText));
        subjectLabel.setText(getString(R.string.subject_string));
        subjectLayout.setVisibility(View.VISIBLE);
        subjectDivider.setVisibility(View.INVISIBLE);
        // Falls through to show recipient and message
      case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
        // Hide default label
        labelView.setVisibility(View.GONE);

        // The button's name is shown in the recipient field instead, so the title label would
        // repeat it.
        LinearLayout toLayout = details.findViewById(R.id.to_layout);
        TextView toLabel = toLayout.findViewById(R.id.label);
        EditText toEditText = toLayout.findViewById(R.id.edit);
        View divider = toLayout.findViewById(R.id.divider);
        TextView helper = toLayout.findViewById(R.id.helper);

        // Enable recipient edittext
        toEditText.setText(button.getName());
        toLabel.setText(getString(R.string.to_recipients_string));
        toEditText.setFocusable(false);
        toEditText.setClickable(false);
        toEditText.setEnabled(false);
        toEditText.setTextColor(getResources().getColor(R.color.secondaryText));
        divider.setVisibility(View.INVISIBLE);
        helper.setVisibility(View.VISIBLE);
        // Chooses the helper line by the button's own action: email shows the address extra, and a
        // message action shows the phone number extra.
        if ("com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT".equals(button.getAction())) {
          helper.setText(button.getIntent().getStringExtra("com.cyrolor.e.receiver.EXTRA_EMAIL_ADDRESS"));
        } else {
          helper.setText(button.getIntent().getStringExtra("com.cyrolor.e.receiver.EXTRA_PHONE_NUMBER"));
        }

        // Enable message edittext
        LinearLayout messageLayout = details.findViewById(R.id.message_layout);
        TextView messageLabel = messageLayout.findViewById(R.id.label);
        EditText editText = messageLayout.findViewById(R.id.edit);
        View messageDivider = messageLayout.findViewById(R.id.divider);
        // The message content extra must be present for the same reason; empty content hides the
        // edit text but keeps the label.
        if (intent.getStringExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_CONTENT").equals("")) {
          editText.setVisibility(View.GONE);
        }
        editText.setText(intent.getStringExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_CONTENT"));
        messageLabel.setText(getString(R.string.message_string));
        editText.setFocusable(false);
        editText.setClickable(false);
        editText.setEnabled(false);
        editText.setTextColor(getResources().getColor(R.color.secondaryText));
        messageDivider.setVisibility(View.INVISIBLE);
        break;
      case "com.cyrolor.e.receiver.ACTION_VOLUME_UP":
      case "com.cyrolor.e.receiver.ACTION_VOLUME_DOWN":
      case "com.cyrolor.e.receiver.ACTION_LAUNCH_APP":
      case "com.cyrolor.e.receiver.ACTION_RECENT_APPS":
      case "com.cyrolor.e.receiver.ACTION_NOTIFICATIONS":
      case "com.cyrolor.e.receiver.ACTION_SETTINGS":
      case "com.cyrolor.e.receiver.ACTION_ALEXA_COMMAND":
      case "com.cyrolor.e.receiver.ACTION_ALEXA_RECORD":
      case "com.cyrolor.e.receiver.ACTION_HARMONY":
      case "com.cyrolor.e.receiver.ACTION_IFTTT":
        // Hide message text
        details.findViewById(R.id.message).findViewById(R.id.text).setVisibility(View.INVISIBLE);
        break;
      default:
        break;
    }
  }

  /**
   * Draws the action bubble: a filled circle of TARGET_BUBBLE pixels with the icon cut out of its
   * middle, then shows it in the action image view.
   */
  private void setActionDrawable(Bitmap mask) {
    int size = getResources().getDimensionPixelSize(R.dimen.TARGET_BUBBLE);
    int center = size / 2;

    // Create bitmap and canvas
    Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);

    // Draw circle
    Paint paint = new Paint(ContextCompat.getColor(getActivity(), R.color.black));
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    c.drawCircle(center, center, center, paint);

    // Cut the icon out of the circle
    Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    // DST_OUT erases the circle wherever the icon is opaque, so the icon shows as a transparent
    // hole rather than being drawn on top.
    paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    int maskSize = getResources().getDimensionPixelSize(R.dimen.TARGET_BUBBLE_ICON);
    // The image is scaled without filtering to a square of the icon size, so an image that isn't
    // square is stretched to fit.
    Bitmap resizedMask = Bitmap.createScaledBitmap(mask, maskSize, maskSize, false);
    // Centres the icon: with a 100 px bubble and a 40 px icon, center is 50 and iconPosition is 50
    // - 20 = 30, so the icon spans 30 to 70 on both axes.
    int iconPosition = center - maskSize/2;
    c.drawBitmap(resizedMask, iconPosition, iconPosition, paint2);

    ImageView actionImageView = content.findViewById(R.id.bubbles).findViewById(R.id.action);
    actionImageView.setImageDrawable(new BitmapDrawable(getResources(), b));
  }

  /**
   * Shows the target drawable as given, without the cutout used for the action bubble.
   */
  private void setTargetDrawable(Drawable drawable) {
    ImageView targetImageView = content.findViewById(R.id.bubbles).findViewById(R.id.target);
    targetImageView.setImageDrawable(drawable);
  }

  /**
   * Any button set here is replaced in onCreateDialog by the one from the arguments.
   */
  public void setButton(ButtonModel button) {
    this.button = button;
  }
}
