/*
 * Customizes the OAuth authorization dialog of the com.wuman.android.auth library. It gives a
 * borderless transparent dialog with the app's own layout, and a JavaScript-enabled web view that
 * keeps its cache and cookies. It also sets a fixed local redirect URI. Failures in waiting for
 * the code become marker strings instead of exceptions, and the app's wait indicator is hidden
 * once page loading reaches 100.
 */
package com.cyrolor.e.helpers.oauth;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.wuman.android.auth.DialogFragmentController;

import java.io.IOException;
import java.util.concurrent.CancellationException;

public class OAuthDialogController extends DialogFragmentController {

  public static final String TAG = OAuthDialogController.class.getSimpleName();

  private Dialog mDialog;

  public OAuthDialogController(FragmentManager fragmentManager, boolean wait) {
    super(fragmentManager, wait);
  }

  /**
   * On an I/O failure the caller gets "unsupported_response_type" and on cancellation
   * "user_cancelled" in place of an authorization code, so callers must check for these two
   * markers before using the result as a code.
   */
  @Override
  public String waitForExplicitCode() {
    try {
      return super.waitForExplicitCode();
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, "Authorization Failed!");
      return "unsupported_response_type";
    } catch (CancellationException e) {
      e.printStackTrace();
      Log.e(TAG, "Authorization Cancelled!");
      return "user_cancelled";
    }
  }

  /**
   * Keeps the dialog so getDialog can return it; getDialog gives null until this has run.
   */
  @Override
  public void onPrepareDialog(Dialog dialog) {
    super.onPrepareDialog(dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    mDialog = dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_oauth, container, false);
  }

  /**
   * Only progress above 99, that is a finished load, hides the standard wait indicator; the URL is
   * logged at every step and true is returned in each case.
   */
  @Override
  public boolean setProgressShown(String url, View view, int progress) {
    if (progress > 99) {
      finishWebView(view);
    }
    Log.d(TAG, "CustomController URL: " + url);
    return true;
  }

  /**
   * The redirect target is a fixed value, and the authorization server must accept this exact URI.
   */
  @Override
  public String getRedirectUri() throws IOException {
    return "http://localhost:8080";
  }

  @Override
  public boolean isJavascriptEnabledForWebView() {
    return true;
  }

  @Override
  public boolean disableWebViewCache() {
    return false;
  }

  @Override
  public boolean removePreviousCookie() {
    return false;
  }

  public Dialog getDialog() {
    return mDialog;
  }

  private static void finishWebView(final View view) {
    Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
  }
}
