/*
 * Runs one full app start inside a JVM test. The three servers start first. MainActivity is then
 * built through create, start and resume, and each activity it hands off to is built from its
 * intent in turn, until the last one starts nothing. That final activity's decor view is drawn
 * into a bitmap and written out as a PNG; native graphics mode is what gives the drawing real
 * pixels.
 */
package com.cyrolor.e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cyrolor.e.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.HarmonyCloudServer;
import standin.IftttServer;
import standin.TeclaEBridge;

/**
 * The host's part of a run: starts the stand-ins, starts the app from its launcher activity under
 * Robolectric, follows the activities it opens and saves the screen it ends on as target/start.png.
 * Run with: mvn test -Dtest=HostRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {

    @Test
    public void start() throws Exception {
        // Started before any activity exists, so they are already up when MainActivity's setup
        // runs.
        TeclaEBridge.start(RuntimeEnvironment.getApplication());
        HarmonyCloudServer.start();
        IftttServer.start();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, so any activity it starts is queued before the loop
        // reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each recorded start is followed
        // only once.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the process working directory; the target directory is not
        // created here.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; screenshot in " + out.getPath());
    }
}
