package com.cyrolor.e.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Tecla's accessibility service. It performs the global actions (recent apps, notifications) that
 * the remote's buttons ask for while it is connected.
 */
public class TeclaAccess extends AccessibilityService {
    private static final String TAG = TeclaAccess.class.getSimpleName();

    private static TeclaAccess sInstance;

    /**
     * Performs one of AccessibilityService.GLOBAL_ACTION_*; false when the service is not connected
     * or the system refuses the action.
     */
    public static boolean performAction(int globalAction) {
        if (sInstance == null) {
            Log.w(TAG, "Service not connected, action " + globalAction + " dropped");
            return false;
        }
        return sInstance.performGlobalAction(globalAction);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected");
        sInstance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sInstance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }
}
