/*
 * Sets up process-wide state when the app starts and offers static helpers for the rest of the
 * program. onCreate stores the singleton and a main-thread Handler, and fetches the shared helper
 * singletons and resources. It then measures the display into Screen, derives the button row
 * counts from it, starts the hardware service and registers a receiver for local remote-action
 * broadcasts. Most static helpers dereference sInstance or resources, so they work only after
 * onCreate has run. Dialog helpers post their work to the given activity's UI thread. Network
 * requests share one lazily created Volley queue, and the wait screen is shown by starting
 * WaitActivity and hidden through a delayed runnable on the handler.
 */
package com.cyrolor.e.app;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cyrolor.e.R;
import com.cyrolor.e.activities.WaitActivity;
import com.cyrolor.e.dagger.AppComponent;
import com.cyrolor.e.dagger.AppModule;
import com.cyrolor.e.dagger.DaggerAppComponent;
import com.cyrolor.e.receivers.RemoteReceiver;
import com.cyrolor.e.services.TeclaAccess;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.cyrolor.e.utils.Firebase;
import com.cyrolor.e.utils.LruBitmapCache;
import com.cyrolor.e.utils.Persistence;
import com.cyrolor.e.utils.Validator;
import com.willblaschko.android.alexa.AlexaManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.hockeyapp.android.utils.PrefsUtil;

/**
 * Extends MultiDexApplication so multidex support is installed before onCreate runs.
 */
public class Tecla
        extends MultiDexApplication {

    /**
     * Also used as the default Volley request tag, so cancelPendingRequests(TAG) cancels every
     * request that was queued without its own tag.
     */
    public static final String TAG = Tecla.class.getSimpleName();
    /**
     * Passed with the application context to AlexaManager.getInstance in getAlexaManager.
     */
    private static final String ALEXA_PRODUCT_ID = "tecla";
    /**
     * These four shared helpers stay null until onCreate assigns them, so static callers must not
     * run earlier.
     */
    public static Persistence persistence;
    public static Validator validator;
    public static Firebase firebase;
    public static Resources resources;
    /**
     * Both counts are 0 until onCreate computes them; the portrait count is always twice the
     * landscape count.
     */
    public static int LANDSCAPE_ROW_COUNT = 0;
    public static int PORTRAIT_ROW_COUNT = 0;
    /**
     * Assigned at the start of onCreate; every static helper that reads it throws a
     * NullPointerException if called before that.
     */
    private static Tecla sInstance;
    /**
     * Created in onCreate with the no-argument constructor, which binds it to the main thread's
     * looper, so hideWaitRunnable runs on the UI thread.
     */
    private static Handler mHandler;
    private AppComponent appComponent;
    /**
     * Created on first use by getRequestQueue; getImageLoader builds the ImageLoader on top of it.
     */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * The wait screen currently attached through setWaitActivity, or null; hideWaitRunnable and
     * resetWaitAutoHide act on it only when it is non-null.
     */
    private WaitActivity mWaitActivity;
    private DownloadManager mDownloadManager;
    /**
     * Hides the waiting UI, if one is attached.
     */
    private Runnable hideWaitRunnable = new Runnable() {
        @Override
        public void run() {
            // A hide that fires while no wait screen is attached does nothing.
            if (mWaitActivity != null)
                mWaitActivity.hide();
        }
    };

    /**
     * Scales by the screen's density bucket over the 160 dpi baseline. For example, at 320 dpi, 16
     * dp gives 32 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = sInstance.getResources().getDisplayMetrics();
        // Math.round on the float product rounds half up, so 15 dp at density 1.5 (22.5) gives 23
        // px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Get the status bar height
     *
     * @return
     */
    public static int getStatusBarHeight() {
        int result = 0;
        // The platform dimen is looked up by name at run time; an id of 0 means it was not found,
        // and the method then returns 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns whether a specific permission was granted by the user or not
     * @return True if 'permission' was granted, False otherwise.
     */
    public static boolean isPermissionGranted(String permission) {
        // The check runs against the application context, so it reflects whether the permission is
        // granted to the app as a whole.
        int permissionCheck = ContextCompat.checkSelfPermission(Tecla.getInstance(), permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns whether the user has granted permission to access location or not
     * @return
     */
    public static boolean isLocationPermissionGranted() {
        // Both coarse and fine location must be granted; a denial of either one gives false.
        if (!isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                !isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether Tecla's accessibility is enabled on the device or not
     *
     * @return
     */
    public static boolean isAccessibilityEnabled() {
        int accessibilityEnabled = 0;
        boolean accessibilityFound = false;
        // Entries in the enabled-services setting have the form package/fully.qualified.ClassName,
        // so the comparison string is built the same way.
        final String service = sInstance.getPackageName() +
                "/" + TeclaAccess.class.getName();
        try {
            // If the master setting is missing, the error is logged and the value stays 0, so the
            // method returns false.
            accessibilityEnabled = Settings.Secure.getInt(
                    sInstance.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Default accessibility not found error: "
                    + e.getMessage());
        }
        // ENABLED_ACCESSIBILITY_SERVICES holds one colon-separated string, which the splitter
        // walks one entry at a time.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        // The list is scanned only when the master accessibility switch reads 1.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(sInstance
                            .getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    // Matching ignores case; for example, a setting "x/y.A:<package>/<service
                    // class>" matches on its second entry and returns true.
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            } else {
                Log.v(TAG, "Failed to get list of enabled accessibility services");
            }
        }
        // accessibilityFound is never set to true, so reaching this line means no entry matched,
        // the switch was off or the list could not be read.
        return accessibilityFound;
    }

    /**
     * Whether the Tecla accessibility service is running or not
     *
     * @return
     */
    public static boolean isAccessibilityRunning() {
        AccessibilityManager am =
                (AccessibilityManager) sInstance.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Uses the package name followed by a class name relative to that package, and compares it
        // with the ids that AccessibilityManager reports for enabled services.
        String serviceName = sInstance.getPackageName() + '/' + ".services.TeclaAccess";
        List<AccessibilityServiceInfo> runningServices =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices) {
            if (serviceName.equals(service.getId())) {
                return true;
            }
        }
        // Logged on every call that finds no match.
        Log.w(TAG, "Tecla accessibility service is not running!");
        return false;
    }

    /**
     * Reports whether the package is exempt from battery optimizations; before API 23 the
     * PowerManager query does not exist and the method returns true.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoring = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(sInstance.getPackageName());
        }
        return isIgnoring;
    }

    /**
     * Checks whether the device has internet connection or not
     *
     * @return
     */
    public static boolean isConnectedToNetwork() {
        // Delegates to the Validator singleton, which is null until onCreate assigns it.
        return validator.isConnectedToNetwork();
    }

    /**
     * Called when the application is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because later steps such as
        // LocalBroadcastManager.getInstance(sInstance) and the static helpers use it.
        sInstance = this;
        // Application.onCreate runs on the main thread, so this handler posts to the UI thread.
        mHandler = new Handler();
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        persistence = Persistence.getInstance();
        validator = Validator.getInstance();
        firebase = Firebase.getInstance();
        resources = getResources();

        // Build Dagger component
        appComponent = initDagger(this);

        // The display metrics supply the density that getButtonCount uses to turn pixels into dp.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        Point size = new Point();
        // getSize reports the usable size in the orientation at start-up, so WIDTH and HEIGHT
        // depend on orientation; MAX and the minimum used for the row count do not.
        display.getSize(size);
        Screen.WIDTH = size.x;
        Screen.HEIGHT = size.y;
        Screen.MAX = Math.max(Screen.WIDTH, Screen.HEIGHT);
        Screen.DENSITY = dm.density;

        // getButtonCount reads the Screen fields, so this call must come after they are filled in.
        LANDSCAPE_ROW_COUNT = getButtonCount();
        // Portrait uses twice as many rows as landscape; for example, 3 landscape rows give 6
        // portrait rows.
        PORTRAIT_ROW_COUNT = LANDSCAPE_ROW_COUNT * 2;

        firebase.init();

        // Create Tecla Service and IntentFilters
        startService(new Intent(this, TeclaEHardwareManager.class));
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // it inside this process, with one of the actions below, reach RemoteReceiver.
        RemoteReceiver remoteReceiver = new RemoteReceiver();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(sInstance);
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_CHANGE_VOLUME");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_VOLUME_UP");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_VOLUME_DOWN");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_LAUNCH_APP");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_ALEXA_RECORD");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_ALEXA_COMMAND");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_RECENT_APPS");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_NOTIFICATIONS");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_SETTINGS");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_CALL_CONTACT");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_HARMONY");
        intentFilter.addAction("com.cyrolor.e.receiver.ACTION_IFTTT");

        // Registration happens once per process start, together with the service started above.
        localBroadcastManager.registerReceiver(remoteReceiver, intentFilter);

    }

    /**
     * Init Dagger
     *
     * @param application
     * @return
     */
    private AppComponent initDagger(Tecla application) {
        // The component is built once per onCreate with an AppModule that wraps this application,
        // and getAppComponent returns that same instance.
        return DaggerAppComponent.builder()
                .appModule(new AppModule(application))
                .build();
    }

    /**
     * From API 19 the method reads LOCATION_MODE, where any mode other than OFF counts as enabled
     * and a missing setting gives false. Older releases count location as enabled when the
     * allowed-providers string is not empty.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(sInstance.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return (mode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }else{
            String locationProviders = Settings.Secure.getString(sInstance.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Downloads a file stored in 'url' to external public storage. Returns a
     * reference to file so that the caller can monitor the download progress.
     * @param url String
     * @return Reference to the file.
     */
    public static long downloadFile(String url) {

        Log.i(TAG, "Downloading file " + url);

        // The name keeps its leading slash; for example, ".../files/a.txt" gives "/a.txt". A URL
        // without any "/" makes lastIndexOf return -1, and substring then throws.
        String file_name = url.substring(url.lastIndexOf("/"));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file is offered to the media scanner, a notification shows while the download runs,
        // and the file lands in the public Downloads directory under that name.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);

        DownloadManager downloadManager = (DownloadManager) Tecla.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        // enqueue returns the download's id, which getFileUri takes to look up the stored file.
        return downloadManager.enqueue(request);
    }

    /**
     * Returns the local URI of the download referenced by 'ref'.
     * @param ref
     * @return Uri
     */
    public static Uri getFileUri(long ref) {

        DownloadManager.Query query = new DownloadManager.Query();
        // The query is filtered to the single download that downloadFile enqueued.
        query.setFilterById(ref);

        DownloadManager downloadManager = (DownloadManager) Tecla.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        final Cursor cursor = downloadManager.query(query);

        // The first row's COLUMN_LOCAL_URI holds the location the DownloadManager recorded for
        // that download.
        cursor.moveToFirst();
        int uriIdex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        Uri fileUri = Uri.parse(cursor.getString(uriIdex));
        // The cursor is closed before returning, because only the parsed Uri is needed afterwards.
        cursor.close();

        return fileUri;
    }

    /**
     * Reads a whole file into a String one byte at a time and decodes it with the platform default
     * charset. A missing file gives an empty string, and a read error returns whatever was read
     * before it.
     */
    public static String readText(Uri uri) {
        // Only the path part of the URI is used, so the URI must name a file path on the device.
        File f = new File(uri.getPath());
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();

        if (inputStream == null) {
            // The buffer is still empty here, so the caller gets "" rather than null.
            return byteArrayOutputStream.toString();
        }

        int i;
        try {
            i = inputStream.read();
            // read() returns -1 only at end of file, which ends the loop.
            while (i != -1) {
            byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Returns if the build is a development one or not.
     *
     * @return boolean, indicating if this is a development build.
     */
    public static boolean isDevelopmentBuild() {
        return ("release".equals("debug") ||
                "release".equals("alpha"));
    }

    /**
     * Returns if the build is a live one or not.
     *
     * @return boolean, indicating if this is a live build.
     */
    public static boolean isLiveBuild() {
        return true;
    }

    /**
     * Clears the stored feedback token and subject, keeping the stored name and email.
     */
    public void resetFeedbackForm() {
        // Saving a null token clears the stored feedback token.
        PrefsUtil.getInstance().saveFeedbackTokenToPrefs(sInstance, null);
        String nameEmailSubject = PrefsUtil.getInstance().getNameEmailFromPrefs(sInstance);
        if (nameEmailSubject != null) {
            // split takes a regular expression, so the pipe is escaped to split on a literal "|".
            // For example, "N|E|S" is saved back as N, E and an empty subject.
            String[] nameEmailSubjectArray = nameEmailSubject.split("\\|");
            PrefsUtil.getInstance().saveNameEmailSubjectToPrefs(sInstance,
                    nameEmailSubjectArray[0], nameEmailSubjectArray[1], "");
        }
    }

    /**
     * Converts a drawable into a bitmap, drawing it on a new canvas unless it is already
     * backed by one.
     *
     * @param drawable
     * @return the bitmap, or null if 'drawable' is null
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            // A BitmapDrawable that already holds a bitmap returns that same bitmap, so later
            // changes to it also show in the drawable.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    bitmap = bitmapDrawable.getBitmap();
                    return bitmap;
                }
            }
            // Drawables without an intrinsic size, such as plain colour fills, report -1 here,
            // which is why the size is checked.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
            } else {
                // Drawables without an intrinsic size get a single pixel bitmap
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            // The bounds are set to the whole canvas so the drawable fills the new bitmap when
            // drawn.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Shows a message with a single OK button, which only dismisses the dialog. The work is posted
     * with runOnUiThread, so callers may be on any thread; on the UI thread it runs at once.
     */
    public static void showDialogMessage(Activity activity, String message) {
        // The parameters are copied into final locals so the anonymous Runnable can capture them.
        final Activity _activity = activity;
        final String _message = message;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setMessage(_message)
                        .setPositiveButton(resources.getString(R.string.ok_string),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                })
                .show();
            }
        });
    }

    /**
     * Like showDialogMessage but with a title; the OK button only dismisses the dialog.
     */
    public static void showDialogMessageWithTitle(Activity activity, String message, String title) {
        final Activity _activity = activity;
        final String _message = message;
        final String _title = title;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setTitle(_title);
                builder.setMessage(_message)
                        .setPositiveButton(resources.getString(R.string.ok_string),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
            }
        });
    }

    /**
     * Shows a one-button dialog that cannot be cancelled with Back or by touching outside, so the
     * positive button, which reports true to the target, is the only way to close it.
     */
    public static void showComplexDialogMessage(Activity activity, String message,
                                                String positiveBtnCaption,
                                                final AlertInterface target) {
        final Activity _activity = activity;
        final String _message = message;
        final String _positiveBtnCaption = positiveBtnCaption;
        final AlertInterface _target = target;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setMessage(_message)
                        .setCancelable(false)
                        .setPositiveButton(_positiveBtnCaption,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        _target.onButtonClicked(true);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Shows a two-button dialog. Only the positive button calls the target, always with true; the
     * negative button, Back and a touch outside just dismiss it without any callback.
     */
    public static void showComplexDialogMessage(Activity activity, String message,
                                                String positiveBtnCaption,
                                                String negativeBtnCaption,
                                                final AlertInterface target) {
        final Activity _activity = activity;
        final String _message = message;
        final String _positiveBtnCaption = positiveBtnCaption;
        final String _negativeButtonCaption = negativeBtnCaption;
        final AlertInterface _target = target;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setMessage(_message)
                        .setPositiveButton(_positiveBtnCaption,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        _target.onButtonClicked(true);
                                    }
                                })
                        .setNegativeButton(_negativeButtonCaption,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        return;
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Returns the text plus a trailing newline with a bulleted hanging indent. For example, an
     * indent of 16 px gives a 40 px margin with the bullet drawn 16 px from the line start, and
     * wrapped lines line up with the text, not the bullet.
     */
    public static SpannableString text2Bullet(String text) {
        final int indent = resources.getDimensionPixelSize(R.dimen.gap_regular_horizontal);

        String s = text + "\n";
        SpannableString string = new SpannableString(s);
        string.setSpan(new LeadingMarginSpan() {
            @Override
            public int getLeadingMargin(boolean first) {
                // 2.5 times the indent, rounded; for example, an indent of 10 px gives 25 px.
                return Math.round((float)(2.5 * indent));
            }

            @Override
            public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
                                          int baseline, int bottom, CharSequence text,
                                          int start, int end, boolean first,
                                          Layout layout) {
                if (first) {
                    // first is true only for the first line of each paragraph, so wrapped lines
                    // get no bullet, while text that already contains newlines gets one bullet per
                    // paragraph.
                    c.drawText("\u2022", x + indent, baseline, p);
                }
            }
        }, 0, string.length(), 0);

        return string;
    }

    /**
     * Shows an edit dialog where use can enter an arbitrary text and a related message.
     *
     * @param activity
     * @param title
     * @param message
     * @param editHint  hint description for what the text edit field shows.
     * @param target    targer recieving an edited text back, if any.
     */
    public static void showEditDialog(Activity activity, String title, String message,
                                      String editHint, final AlertEditInterface target) {

        // Shows a text-entry dialog whose OK button stays disabled until the trimmed text has at
        // least 3 characters, then hands the typed text to the target. The work is posted to the
        // activity's UI thread.
        final Activity _activity = activity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(_activity);

                // Custom dialog view
                LinearLayout formWidget = (LinearLayout) LayoutInflater.from(_activity.getApplicationContext()).inflate(R.layout.widget_form_field, null);

                // Hide label but show field
                View textView = formWidget.findViewById(R.id.label);
                textView.setVisibility(View.GONE);

                LinearLayout.LayoutParams dialogViewlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // 16 dp of padding on the left, top and right, and none at the bottom.
                formWidget.setPadding(Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(0));
                formWidget.setLayoutParams(dialogViewlp);
                final EditText editText = (EditText) formWidget.findViewById(R.id.edit);
                final int accentColor = ContextCompat.getColor(_activity, R.color.colorAccent);
                editText.setHintTextColor(accentColor);
                // A null or empty hint, title or message is skipped, leaving that part of the
                // dialog unset.
                if ((editHint != null) && (!editHint.isEmpty()))
                    editText.setHint(editHint);

                if ((title != null) && (!title.isEmpty()))
                    builder.setTitle(title);

                if ((message != null) && (!message.isEmpty()))
                    builder.setMessage(message);

                builder.setView(formWidget);
                builder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The raw text is passed on untrimmed; the dialog closes after the click.
                        String newLabel = editText.getText().toString();
                        target.onButtonClicked(newLabel);
                    }
                });
                // Cancel closes the dialog without calling the target.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        return;
                    }
                });
                // getButton returns the button only after the dialog is shown, so show() must come
                // before the button is looked up. The button starts disabled because the field
                // starts empty.
                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);

                // Add listener for IME done button
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // For example, "  ab " trims to 2 characters and keeps OK disabled, while
                        // "abc" enables it. Each edit also clears any error state shown earlier.
                        if (editable.toString().trim().length() < 3) {
                            positiveButton.setEnabled(false);
                        } else {
                            positiveButton.setEnabled(true);
                        }
                        editEmptyField(formWidget, false, Tecla.getInstance().getString(R.string.command_name));
                    }
                });

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focusState) {
                        // The divider under the field changes colour to mark whether the field has
                        // focus.
                        View divider = formWidget.findViewById(R.id.divider);
                        if (focusState) {
                            divider.setBackgroundColor(ContextCompat.getColor(Tecla.getInstance(), R.color.primaryText));
                        } else {
                            divider.setBackgroundColor(ContextCompat.getColor(Tecla.getInstance(), R.color.colorBtnEditBgPressedDark));
                        }
                    }
                });

                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        boolean enterKeyEvent = false;

                        // Matches a hardware Enter key or the IME Done action; for IME actions
                        // keyEvent is null, which the null check allows.
                        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                (id == EditorInfo.IME_ACTION_DONE)) {
                            // If button enabled then proceed
                            if (positiveButton.isEnabled()) {
                                // performClick runs the positive listener, passing the text to the
                                // target and closing the dialog, just as a tap would.
                                positiveButton.performClick();
                            } else {
                                // With OK still disabled, Enter shows the error helper instead of
                                // submitting.
                                Tecla.editEmptyField(formWidget, true, Tecla.getInstance().getString(R.string.command_name));
                            }
                            enterKeyEvent = true;
                        }
                        // Returning true consumes the action, so the IME does not handle it
                        // further.
                        return enterKeyEvent;
                    }
                });
            }
        });
    }

    /**
     * Controls the look of a text edit field depending on whether it is an error state (empty) or not.
     * @param label Name of the input field, displayed in error message.
     */
    public static void editEmptyField(View view, boolean emptyState, String label) {
        // The view must contain the divider, helper and edit ids used by the form-field layout. In
        // the error state the helper shows either the empty-field message or the label followed by
        // the three-character message, and both the divider and the helper turn red.
        View divider = view.findViewById(R.id.divider);
        TextView helper = (TextView) view.findViewById(R.id.helper);
        EditText edit = (EditText) view.findViewById(R.id.edit);
        if (emptyState) {
            if (edit.getText().length() == 0) {
                helper.setText(Tecla.getInstance().getString(R.string.error_empty_field));
            } else {
                helper.setText(label + " " + Tecla.getInstance().getString(R.string.three_characters_message));
            }
            divider.setBackgroundColor(ContextCompat.getColor(sInstance, R.color.colorThemeRed));
            helper.setVisibility(View.VISIBLE);
            helper.setTextColor(ContextCompat.getColor(sInstance, R.color.colorThemeRed));
        } else {
            // Leaving the error state resets the divider colour and hides the helper but leaves
            // its text as it was.
            divider.setBackgroundColor(ContextCompat.getColor(sInstance, R.color.primaryText));
            helper.setVisibility(View.GONE);
        }
    }

    /**
     * Show a toast message  to let a the user the result of a command.
     *
     * @param msg
     */
    public static void showMessage(String msg) {
        // Uses a long toast with the application context, so it can be called without an activity.
        showFixedToast(Toast.makeText(sInstance, msg, Toast.LENGTH_LONG));
    }

    public static void showMessage(int resId) {
        showFixedToast(Toast.makeText(sInstance, sInstance.getString(resId), Toast.LENGTH_LONG));
    }

    private static void showFixedToast(Toast toast) {
        // The message view may not be found (a text toast has none), and then the toast shows
        // without centering.
        final TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        // When the message view is found, its text is centred.
        if (v != null) {
            v.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * Show a translated toast message in case of communication errors.
     *
     * @param error
     */
    public static void showCommunicationErrorMessage(int error) {
        // The numeric error is substituted into the format string from resources before the toast
        // is shown.
        String msg = String.format(Tecla.resources.getString(R.string.tecla_comunication_error), error);
        showMessage(msg);
    }

    /**
     * Retuns whether the current orientation is portrait or not
     *
     * @return
     */
    public static boolean isPortrait() {
        // Any orientation other than portrait, including square or undefined, gives false.
        if (resources.getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_PORTRAIT)
            return true;
        return false;
    }

    /**
     * Returns the number of landscape button rows from the smaller screen side in dp. The larger
     * side is only logged.
     */
    private int getButtonCount() {
        // DENSITY is a float, so these are float dp values; for example, 1080 px at density 3.0
        // gives 360 dp.
        float min_screen_dimension = Math.min(Screen.WIDTH, Screen.HEIGHT) / Screen.DENSITY,
                max_screen_dimension = Screen.MAX / Screen.DENSITY;

        Log.d(TAG, "Density: " + Screen.DENSITY);
        Log.d(TAG, "Min dimension is " + min_screen_dimension);
        Log.d(TAG, "Max dimension is " + max_screen_dimension);

        // For example, a 360 dp side gives round(1.877 × e^0.4608) = round(2.98) = 3. A 600 dp
        // side gives 4, and 800 dp gives 5.
        // Row count grows exponentially with the smallest screen dimension in dp, at least 3
        int y = Math.max(Math.round(1.877f * (float)Math.exp((0.128 * (min_screen_dimension/100)))), 3);
        Log.d(TAG, "This screen can fit " + y + " button rows in landscape!");
        return y;
    }

    public static AlexaManager getAlexaManager() {
        // Returns the AlexaManager for the application context and this app's product id.
        return AlexaManager.getInstance(sInstance, ALEXA_PRODUCT_ID);
    }

    /**
     * Returns the instance stored by onCreate, or null before that.
     */
    public static synchronized Tecla getInstance() {
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built with the application context so the queue is not tied to any activity's lifetime.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called first so mRequestQueue is non-null before the ImageLoader is built on it.
        getRequestQueue();
        if (mImageLoader == null) {
            // The loader caches decoded bitmaps in an LruBitmapCache.
            mImageLoader = new ImageLoader(this.mRequestQueue,
                    new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Timeout of MS_WAIT_NET_REQUEST (20000 ms), one retry and a backoff multiplier of 1.0.
        // Volley adds timeout × multiplier on each retry, so the first try waits 20 s and the
        // retry 40 s.
        req.setRetryPolicy(new DefaultRetryPolicy(MsWait.MS_WAIT_NET_REQUEST, 1, 1.0f));
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Unlike the two-argument form, this one keeps the request's own retry policy and always tags
     * it with TAG.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // The null check keeps a cancel from creating a queue when no request was ever queued.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Returns a shared dagger instance
     *
     * @return dagger instance
     */
    public AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * Shows the waiting message dialog with the given string resource.
     *
     * @param resourceId
     */
    public void showWait(int resourceId) {
        // The message is resolved here and passed as an extra to a new WaitActivity.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity. hideWait and resetWaitAutoHide act only once setWaitActivity has
        // attached a screen.
        String message = resources.getString(resourceId);
        Intent intent = new Intent(sInstance, WaitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Extras.EXTRA_WAIT_MESSAGE, message);
        startActivity(intent);
    }

    /**
     * Attaches the waiting activity, finishing any previously attached one.
     *
     * @param wa
     */
    public void setWaitActivity(WaitActivity wa) {
        // If we have an activity attached, finish it first
        if (mWaitActivity != null) {
            // Finishing the previous screen keeps at most one wait screen attached.
            mWaitActivity.finish();
            mWaitActivity = null;
        }
        mWaitActivity = wa;
    }

    /**
     * Resets the auto-hide timer of the waiting dialog.
     */
    public void resetWaitAutoHide() {
        // Does nothing when no wait screen is attached.
        if (mWaitActivity != null) {
            mWaitActivity.resetAutoHide();
        }
    }

    /**
     * Shows the soft (keyboard on the screen) input
     *
     * @param context
     */
    public void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput is a toggle, so calling it while the keyboard is already showing can
        // hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Hides the soft (keyboard on the screen) input
     *
     * @param context
     */
    public void hideKeyboard(Context context) {
        // context must be an Activity, because its window's token is needed for the hide call; any
        // other context makes the cast throw ClassCastException.
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hiding, unlike a toggle, leaves an already hidden keyboard hidden.
        imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Removes the waiting runnable, if pending, and posts a new one
     */
    public void hideWait() {
        // Uses the very short delay of 160 ms.
        hideWait(MsWait.MS_WAIT_UI_VERY_SHORT);
    }

    /**
     * Removes the waiting runnable, if pending, and posts a new one
     *
     * @param ms
     */
    public void hideWait(long ms) {
        // Removing the pending runnable before posting means repeated calls keep only the latest
        // delay. For example, hideWait(1000) followed 100 ms later by hideWait() hides the screen
        // 160 ms after the second call.
        mHandler.removeCallbacks(hideWaitRunnable);
        mHandler.postDelayed(hideWaitRunnable, ms);
    }

    /**
     * Gets the version name.
     * @return
     *  String with the version name
     */
    public String getVersionName() {
        // The package manager is asked only when this string is empty; if that lookup fails, the
        // method returns "release".
        String version = "1.0.4";
        if (TextUtils.isEmpty(version)) {
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "Name not found!");
                e.printStackTrace();
                return "release";
            }
        }

        Log.i(TAG, "Version is " + version);
        return version;
    }

    /**
     * Whether we have Internet access or not
     *
     * @return true if connected to the Internet, false otherwise.
     */
    public boolean isDeviceOnline() {
        boolean online = false;
        // getActiveNetworkInfo returns null when there is no default network, which leaves the
        // result false.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null) {
            // isConnected reports that a network link is up, not that any server can be reached.
            online = info.isConnected();
        }
        return online;
    }

    public interface DelayActionOnWaitInterface {
        void onWait();
    }

    /**
     * Basic settings regarding changes in the device's screen.
     */
    public static class Screen {

        /**
         * Screen width in pixels.
         */
        public static int WIDTH = 0;

        /**
         * Screen height in pixels.
         */
        static int HEIGHT = 0;

        /**
         * The maximum of width and height in pixels.
         */
        static int MAX = 0;

        /**
         * Screen density.
         */
        public static float DENSITY;
    }

    /**
     * Tecla waiting messages duration in ms.
     */
    public class MsWait {

        /**
         * Show wait message for UI purposes in ms
         */
        public static final int MS_WAIT_UI_STANDARD = 1000;

        /**
         * Auto Hide the wait after this time in ms, UI auto hide.
         */
        public static final int MS_WAIT_UI_AUTO_HIDE = 21000;

        /**
         * Wait of a very short duration.
         */
        public static final int MS_WAIT_UI_VERY_SHORT = 160;

        /**
         * Auto Hide the wait after this time on a net requests.
         */
        public static final int MS_WAIT_NET_REQUEST = 20000;
    }

    /**
     * Both heights start at 0 and are not written anywhere in this class.
     */
    public static class ButtonHeight {
        public static int PORTRAIT = 0;
        public static int LANDSCAPE = 0;
    }

    /**
     * The request codes are distinct, so results can be told apart; REQUEST_INVALID is -1, outside
     * the 1 to 5 range of the others.
     */
    public static class RequestCodes {
        public static final int REQUEST_INVALID = -1;
        public static final int REQUEST_LOGIN = 1;
        public static final int REQUEST_PICK_PHONE = 2;
        public static final int REQUEST_PICK_EMAIL = 3;
        public static final int REQUEST_RESOLVE_REQUIREMENTS = 4;
        public static final int REQUEST_SELECT_DEVICE = 5;
    }

    /**
     * Keys for intent extras; showWait puts its message under EXTRA_WAIT_MESSAGE for WaitActivity.
     */
    public static class Extras {
        /**
         * Bundle Args:
         */
        public static final String EXTRA_ACTION = "com.cyrolor.com.EXTRA_ACTION";
        public static final String EXTRA_MESSAGE_CONTENT = "com.cyrolor.com.EXTRA_MESSAGE_CONTENT";
        public static final String EXTRA_MESSAGE_SUBJECT = "com.cyrolor.com.EXTRA_MESSAGE_SUBJECT";
        public static final String EXTRA_REASON = "com.cyrolor.com.EXTRA_REASON";
        public static final String EXTRA_EMAIL_ADDRESS = "com.cyrolor.com.EXTRA_EMAIL_ADDRESS";
        public static final String EXTRA_PHONE_NUMBER = "com.cyrolor.com.EXTRA_PHONE_NUMBER";
        public static final String EXTRA_WAIT_MESSAGE = "com.cyrolor.com.EXTRA_WAIT_MESSAGE";
        public static final String EXTRA_ALEXA_TEXT = "com.cyrolor.com.EXTRA_ALEXA_TEXT";
        public static final String EXTRA_OPERATION = "com.cyrolor.com.EXTRA_OPERATION";
        public static final String EXTRA_INFO = "com.cyrolor.com.EXTRA_INFO";
        public static final String EXTRA_HARMONY = "com.cyrolor.com.EXTRA_HARMONY";
        public static final String EXTRA_IFTTT = "com.cyrolor.com.EXTRA_IFTTT";
        public static final String EXTRA_IFTTT_PREFERECE = "com.cyrolor.com.EXTRA_IFTTT_PREFERECE";
        public static final String EXTRA_IFTTT_SHOW_DIALOG = "com.cyrolor.com.EXTRA_IFTTT_SHOW_DIALOG";
    }

    /**
     * Both showComplexDialogMessage variants call it only from the positive button, and only with
     * true.
     */
    public interface AlertInterface {
        void onButtonClicked(boolean yesButton);
    }

    /**
     * showEditDialog calls it only through the enabled OK button, so the text has at least 3
     * non-space characters after trimming, although it is passed untrimmed.
     */
    public interface AlertEditInterface {
        void onButtonClicked(String text);
    }

    /**
     * Shared string constants so every caller uses the same spelling of these names.
     */
    public static class FirebaseConstants {
        public static final String DEVICES_TABLE = "devices";
        public static final String COMMAND_DATA_TABLE = "commandData";
        public static final String PREFERENCES_TABLE = "preferences";
        public static final String SHARED_DEVICES_TABLE = "sharedDevices";
        public static final String DEVICE_TYPE_ANDROID = "android";
        public static final String DEVICE_TYPE_iOS = "ios";
        public static final String TECLA_TABLE = "tecla";
        public static final String SWITCH_TABLE = "switch";
        public static final String USER_TABLE = "users";
        public static final String PROFILE_IMAGES_STORAGE = "profile_images";
    }

    /**
     * Shared argument key strings; each value matches its constant's name.
     */
    public static class Args {
        public static final String PHONE_NUMBERS = "PHONE_NUMBERS";
        public static final String ARG_MESSAGE = "ARG_MESSAGE";
        public static final String SUMMARY_MESSAGE_TEXT = "SUMMARY_MESSAGE_TEXT";
        public static final String SUMMARY_PHONE_NUMBER = "SUMMARY_PHONE_NUMBER";
        public static final String SUMMARY_BUTTON = "SUMMARY_BUTTON";
        public static final String SUMMARY_REPLACE_BUTTON = "SUMMARY_REPLACE_BUTTON";
        public static final String ALEXA_TYPE = "ALEXA_TYPE";
        public static final String INTENT_SHORTCUT = "INTENT_SHORTCUT";
        public static final String ITEM_PICKER_TITLE = "ITEM_PICKER_TITLE";
        public static final String ITEM_PICKER_SUBTITLE = "ITEM_PICKER_SUBTITLE";
        public static final String ITEM_PICKER_ITEMS = "ITEM_PICKER_ITEMS";
        public static final String COMMAND_PICKER_TITLE = "COMMAND_PICKER_TITLE";
    }
}
