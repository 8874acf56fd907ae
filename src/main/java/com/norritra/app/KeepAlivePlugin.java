/*
 * Lets JS keep the app alive while listening. start sets the keep-screen-on window flag, launches
 * KeepAliveService (as a foreground service on Android 8+) and on Android 13+ asks for
 * notification permission. stop clears the flag and stops the service, and isRunning reports the
 * service's static running flag together with the permission state.
 */
package com.norritra.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KeepAlive")
public class KeepAlivePlugin extends Plugin {

    private static final int REQ_NOTIFICATIONS = 4801;

    /** Set or clear FLAG_KEEP_SCREEN_ON on the activity window. */
    private void setKeepScreenOn(final boolean keepOn) {
        final Activity a = getActivity();
        if (a == null) return;
        // Window flags are changed on the UI thread, and any failure there is swallowed so the
        // plugin call still resolves.
        a.runOnUiThread(() -> {
            try {
                if (keepOn) a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {}
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            setKeepScreenOn(true);
            Intent intent = new Intent(getContext(), KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8+ a service started this way must call startForeground shortly after
                // it starts.
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            maybeAskNotificationPermission();
            JSObject ret = new JSObject();
            ret.put("started", true);
            // The permission request is asynchronous, so this reflects the state before the user
            // answers; a grant shows up only in later isRunning calls.
            ret.put("notificationsAllowed", hasNotificationPermission());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("서비스를 시작하지 못했습니다: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            setKeepScreenOn(false);
            Intent intent = new Intent(getContext(), KeepAliveService.class);
            getContext().stopService(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("서비스를 멈추지 못했습니다: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject ret = new JSObject();
        // The service sets this flag in onStartCommand, which runs asynchronously, so a check made
        // right after start can still read false.
        ret.put("running", KeepAliveService.isRunning());
        ret.put("notificationsAllowed", hasNotificationPermission());
        call.resolve(ret);
    }

    // On Android 13+ posting the notification requires a runtime permission.
    private void maybeAskNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            if (getActivity() != null) {
                try {
                    getActivity().requestPermissions(
                            new String[]{ android.Manifest.permission.POST_NOTIFICATIONS },
                            REQ_NOTIFICATIONS);
                } catch (Exception ignored) {}
            }
        }
    }

    private boolean hasNotificationPermission() {
        // Before Android 13 no runtime permission is needed, so notifications count as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return getContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
