/*
 * Base dialog for the wizard steps: onCreateDialog inflates the shared dialog_wizard layout into
 * root, wires the back key and the title bar's back and cancel buttons, hides the search view and
 * returns an AlertDialog built around root. Subclasses call it first and then fill root, using
 * activity, title, setTitle and setSubtitle, which work only once root and title exist. onResume
 * sets or clears the search listeners for the current orientation, and show adds the fragment even
 * after state has been saved.
 */
package com.cyrolor.e.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;

public class TeclaDialog extends DialogFragment {

  public static final String TAG = TeclaDialog.class.getSimpleName();

  // Views
  protected View root;
  /**
   * Set in onCreateDialog from the host, which must be a MainActivity or the cast throws
   * ClassCastException.
   */
  protected MainActivity activity;
  protected LinearLayout title;
  SearchView searchView;
  protected AlertDialog.Builder builder;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    builder = new AlertDialog.Builder(getActivity());
    root = getActivity().getLayoutInflater().inflate(R.layout.dialog_wizard, null);
    builder.setView(root);

    // root takes focus so that its key listener receives the back key.
    root.setFocusableInTouchMode(true);
    root.requestFocus();
    root.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = true;
        // Only the release of the back key is consumed, and every other key event returns false
        // and goes on to normal handling. This path calls dismiss directly, so an override of
        // onBackPressed does not change it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
          // Hide the dialog
          dismiss();
          // Hide keyboard if it is open
          Tecla.getInstance().hideKeyboard(getContext());
        } else {
          handled = false;
        }
        return handled;
      }
    });

    activity = (MainActivity) getActivity();

    // Title Layout
    title = root.findViewById(R.id.titlebar);
    ImageButton backButton = root.findViewById(R.id.back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    ImageButton btnCancel = root.findViewById(R.id.cancel);
    // Cancel ends the whole command configuration through MainActivity, not just this dialog.
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Hide keyboard if it is open
        Tecla.getInstance().hideKeyboard(getContext());
        // Cancel command config
        activity.cancelCommandConfig();
      }
    });

    // Search is hidden by default
    searchView = root.findViewById(R.id.search);
    searchView.setVisibility(View.GONE);

    // Hides the keyboard whenever the dialog created by this builder is dismissed, by any path.
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        // Hide keyboard if it is open
        Tecla.getInstance().hideKeyboard(getContext());
      }
    });

    return builder.create();
  }

  /**
   * Called by the title bar's back button; subclasses can override it to change what that button
   * does.
   */
  protected void onBackPressed() {
    // Hide keyboard if it is open
    Tecla.getInstance().hideKeyboard(getContext());

    // Hide the dialog
    dismiss();
  }

  public void setTitle(int resId) {
    String title = getString(resId);
    setTitle(title);
  }

  public void setTitle(String title) {
    TextView textView = this.title.findViewById(R.id.title);
    textView.setText(title);
  }

  public void setSubtitle(int resId) {
    String subtitle = getString(resId);
    setSubtitle(subtitle);
  }

  public void setSubtitle(String subtitle) {
    View subtitleLayout = root.findViewById(R.id.subtitle);
    subtitleLayout.setVisibility(View.VISIBLE);
    TextView textView = subtitleLayout.findViewById(R.id.text);
    textView.setText(subtitle);
    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
  }

  @Override
  public void onResume() {
    super.onResume();
    fixLayout();
  }

  /**
   * Runs on each resume, so the listeners follow rotation: portrait clears them, landscape sets
   * them only while search is visible, and a hidden search in landscape keeps whatever listeners
   * it had.
   */
  private void fixLayout() {
    if (Tecla.isPortrait()) {
      searchView.setOnSearchClickListener(null);
      searchView.setOnCloseListener(null);
    }
    else if (searchView.getVisibility() == View.VISIBLE) {
      // Search listeners for landscape view
      searchView.setOnSearchClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // When search expands in landscape, the title is hidden and search is centred in the
          // title bar; onClose reverses both.
          if (!searchView.isIconified()) {
            root.findViewById(R.id.titlebar).findViewById(R.id.title).setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            searchView.setLayoutParams(params);
          }
        }
      });

      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
          root.findViewById(R.id.titlebar).findViewById(R.id.title).setVisibility(View.VISIBLE);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          params.addRule(RelativeLayout.ALIGN_PARENT_END);
          searchView.setLayoutParams(params);
          // Returning false keeps the SearchView's own close handling.
          return false;
        }
      });
    }
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      // commitAllowingStateLoss lets the dialog be shown after the activity has saved its state,
      // but the fragment is then not kept in that saved state.
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException error) {
      // An IllegalStateException, such as adding a fragment that is already added, is only logged,
      // and the dialog is not shown.
      Log.d(TAG, "Exception", error);
    }
  }
}
