package com.cyrolor.e;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityManager;

import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.models.firebaseModels.UserModel;
import com.cyrolor.e.services.TeclaAccess;
import com.cyrolor.e.utils.DbUtil;
import com.cyrolor.e.utils.Persistence;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.HarmonyCloudServer;
import standin.IftttServer;
import standin.TeclaEBridge;
import standin.TeclaEDevice;

/** What the jobs' tests share: the stand-ins, a signed-in user, and running the main looper. */
public final class TestApp {

    private TestApp() {
    }

    /** Starts every stand-in (servers and the Tecla-e device); returns the device. */
    public static TeclaEDevice startStandIns() {
        HarmonyCloudServer.start();
        IftttServer.start();
        return TeclaEBridge.start(Tecla.getInstance());
    }

    /**
     * Each test has a new Tecla, but the app's singletons outlive it in the test JVM: starts DbUtil
     * and Persistence afresh on this test's Room database and preferences, as a new process would.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(DbUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Persistence.class, "sInstance", null);
        Tecla.persistence = Persistence.getInstance();
        // The LocalBroadcastManager also outlives the test, holding the first test's context and every
        // earlier test's receivers: a new one gets only this Tecla's RemoteReceiver (registered last).
        LocalBroadcastManager old = LocalBroadcastManager.getInstance(Tecla.getInstance());
        ArrayList<?> records = ReflectionHelpers.<HashMap<String, ArrayList<?>>>getField(old, "mActions")
                .get("com.cyrolor.e.receiver.ACTION_SETTINGS");
        Object current = records.get(records.size() - 1);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(Tecla.getInstance()).registerReceiver(
                ReflectionHelpers.<BroadcastReceiver>getField(current, "receiver"),
                ReflectionHelpers.<IntentFilter>getField(current, "filter"));
    }

    /** The data at a path of the database stand-in, read the way the app reads it. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** The value at a path of the database stand-in (a HashMap, Long, String... or null). */
    public static Object value(String path) {
        return read(path).getValue();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads and servers), or fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 15 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A fresh e-mail, since the auth and database stand-ins live as long as the test process. */
    public static String newEmail() {
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Creates an account in the auth stand-in and users/<uid>, the way registration leaves them, and signs in. */
    public static String signUp(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.createUserWithEmailAndPassword(email, password);
        waitFor(() -> auth.getCurrentUser() != null);
        String uid = auth.getCurrentUser().getUid();
        UserModel user = new UserModel(email, uid);
        ArrayList<String> devices = new ArrayList<>();
        devices.add(Tecla.persistence.getDeviceUuid());
        user.setIdDevices(devices);
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(user);
        Tecla.persistence.setUserEmail(email);
        Tecla.persistence.setImportedData(ImportStateEnum.IMPORTED);
        idle();
        return uid;
    }

    /** TeclaAccess switched on in the accessibility settings. */
    public static void switchOnTeclaAccess(Context app) {
        String service = app.getPackageName() + "/" + TeclaAccess.class.getName();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(ComponentName.unflattenFromString(service));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** Builds, starts and resumes the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
