/*
 * Checks the KeepAlive plugin and KeepAliveService through the Start harness, whose settle step
 * creates and destroys the service when the app asks Android to. start keeps the screen on,
 * requests the notification permission if missing, and runs a microphone foreground service with a
 * silent notification and a partial wake lock; stop undoes each of these.
 */
package com.norritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Start app = new Start();

    private boolean screenKeptOn() {
        return (app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Each call must give exactly one successful reply; data is "" when the reply carries none, as
     * for stop.
     */
    private String data(String method) throws JSONException {
        app.call("KeepAlive", method, "{}");
        List<String> replies = app.replies();
        assertEquals(1, replies.size());
        JSONObject reply = new JSONObject(replies.get(0));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optString("data");
    }

    @Test
    public void startKeepsTheScreenOnAndHoldsASilentForegroundService() throws Exception {
        app.launch();
        NotificationManager nm = (NotificationManager) Start.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel under the old id is created first so the test can see start delete it and post
        // on echo_listening_v2 with no sound.
        nm.createNotificationChannel(new NotificationChannel("echo_listening", "Old", NotificationManager.IMPORTANCE_HIGH));

        // notificationsAllowed is false because POST_NOTIFICATIONS was not granted, which is also
        // why start requests it.
        assertEquals("{\"started\":true,\"notificationsAllowed\":false}", data("start"));

        assertTrue(screenKeptOn());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(KeepAliveService.isRunning());
        KeepAliveService service = app.service.get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        Notification n = app.notification();
        assertEquals("echo_listening_v2", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(nm.getNotificationChannel("echo_listening_v2").getSound());
        assertNull(nm.getNotificationChannel("echo_listening"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        // A repeated start command on the running service still answers START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 9));
    }

    @Test
    public void stopClearsTheScreenFlagAndEndsTheService() throws Exception {
        app.launch();
        data("start");

        assertEquals("", data("stop"));

        assertFalse(screenKeptOn());
        // The harness clears its controller only after the stop request reached it and the service
        // was destroyed.
        assertNull(app.service);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(app.notification());
    }

    @Test
    public void isRunningFollowsTheServiceAndTheNotificationPermission() throws Exception {
        shadowOf(Start.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.launch();
        data("start");
        // With the permission already granted, start requests nothing.
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
        assertEquals("{\"running\":true,\"notificationsAllowed\":true}", data("isRunning"));

        data("stop");
        assertEquals("{\"running\":false,\"notificationsAllowed\":true}", data("isRunning"));
    }

    @Test
    public void aRefusedForegroundStopsTheServiceNotSticky() {
        // The service is built without the activity and its startForeground made to throw, as when
        // a foreground start is refused.
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create();
        shadowOf(controller.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));

        // It then stops itself and returns START_NOT_STICKY so it is not restarted, and isRunning
        // turns false.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(KeepAliveService.isRunning());
    }
}
