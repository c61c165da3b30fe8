// Stand-in for android-oauth-client (com.wuman.android.auth.DialogFragmentController): shows an OAuth
// authorization page in a WebView dialog and hands the code of the redirect to getRedirectUri() to a
// thread waiting in waitForExplicitCode().
package com.wuman.android.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

public abstract class DialogFragmentController {

    private static final String FRAGMENT_TAG = "oauth_dialog";

    private final FragmentManager mFragmentManager;
    private final boolean mFullScreen;
    private CountDownLatch mLatch = new CountDownLatch(1);
    private String mCode;
    private String mError;
    private boolean mCancelled;

    public DialogFragmentController(FragmentManager fragmentManager, boolean fullScreen) {
        mFragmentManager = fragmentManager;
        mFullScreen = fullScreen;
    }

    public abstract String getRedirectUri() throws IOException;

    public abstract boolean isJavascriptEnabledForWebView();

    public abstract boolean disableWebViewCache();

    public abstract boolean removePreviousCookie();

    /** Called with the new dialog before its content is set. */
    public void onPrepareDialog(Dialog dialog) {
    }

    /** The dialog's content, holding the WebView; by default (null) the WebView alone. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Called as the page loads; returns whether the progress was shown. */
    public boolean setProgressShown(String url, View view, int progress) {
        return false;
    }

    /** Shows the dialog loading the given authorization page. */
    public void requestAuthorization(final String authorizationRequestUrl) {
        synchronized (this) {
            mLatch = new CountDownLatch(1);
            mCode = null;
            mError = null;
            mCancelled = false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OAuthDialogFragment fragment = new OAuthDialogFragment();
                fragment.mController = DialogFragmentController.this;
                fragment.mUrl = authorizationRequestUrl;
                mFragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Blocks (off the main thread) until the dialog is redirected or closed. Throws IOException for
     * an error redirect or one without a code, CancellationException when the dialog was closed.
     */
    public String waitForExplicitCode() throws IOException {
        CountDownLatch latch;
        synchronized (this) {
            latch = mLatch;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted while waiting for authorization");
        }
        synchronized (this) {
            if (mCancelled) throw new CancellationException("User authorization cancelled");
            if (mError != null || mCode == null) throw new IOException("User authorization failed (" + mError + ")");
            return mCode;
        }
    }

    /** The first outcome counts. */
    synchronized void finish(String code, String error, boolean cancelled) {
        if (mLatch.getCount() == 0) return;
        mCode = code;
        mError = error;
        mCancelled = cancelled;
        mLatch.countDown();
    }

    public static class OAuthDialogFragment extends DialogFragment {

        DialogFragmentController mController;
        String mUrl;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated after its activity was: nobody waits for it any more.
            if (mController == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            mController.onPrepareDialog(dialog);
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mController != null && mController.mFullScreen && getDialog() != null) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (mController == null) return null;
            View root = mController.onCreateView(inflater, container, savedInstanceState);
            WebView webView = findWebView(root);
            if (webView == null) {
                webView = new WebView(getActivity());
                root = webView;
            }
            final View content = root;
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(mController.isJavascriptEnabledForWebView());
            if (mController.disableWebViewCache()) {
                webView.clearCache(true);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            if (mController.removePreviousCookie()) CookieManager.getInstance().removeAllCookie();
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    mController.setProgressShown(view.getUrl(), content, progress);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleRedirect(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (handleRedirect(url)) view.stopLoading();
                    else super.onPageStarted(view, url, favicon);
                }
            });
            webView.requestFocus(View.FOCUS_DOWN);
            webView.loadUrl(mUrl);
            return root;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mController != null) mController.finish(null, null, true);
        }

        /** Takes the code (or error) from a redirect to the controller's redirect URI and closes. */
        private boolean handleRedirect(String url) {
            String redirectUri;
            try {
                redirectUri = mController.getRedirectUri();
            } catch (IOException e) {
                mController.finish(null, e.getMessage(), false);
                dismissAllowingStateLoss();
                return true;
            }
            if (url == null || !url.startsWith(redirectUri)) return false;
            Uri uri = Uri.parse(url);
            mController.finish(uri.getQueryParameter("code"), uri.getQueryParameter("error"), false);
            dismissAllowingStateLoss();
            return true;
        }

        private static WebView findWebView(View view) {
            if (view instanceof WebView) return (WebView) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }
    }
}
