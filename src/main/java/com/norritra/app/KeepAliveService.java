package com.norritra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Lightweight foreground service with an ongoing notification and a partial
 * CPU wakelock, kept running while the app listens with the screen off.
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "echo_listening_v2";
    private static final int NOTIFICATION_ID = 1;

    /** So the plugin can tell JS whether the service actually started. */
    private static volatile boolean running;

    private PowerManager.WakeLock cpuLock;

    public static boolean isRunning() { return running; }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification();

        // Promote to a microphone-typed foreground service where supported;
        // if that is refused, stop cleanly instead of crashing.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A typed startForeground can throw if the microphone type is not permitted, hence
                // the catch.
                startForeground(NOTIFICATION_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Exception e) {
            running = false;
            stopSelf();
            // Not sticky, so the system does not recreate a service that could not go foreground.
            return START_NOT_STICKY;
        }

        // Partial CPU wakelock so work keeps running while the screen is off.
        if (cpuLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "EchoEnglish::listening");
            // Not reference-counted, so the single release in onDestroy frees it however many
            // start commands came in.
            cpuLock.setReferenceCounted(false);
        }
        // Acquired with no timeout; held until onDestroy.
        if (!cpuLock.isHeld()) cpuLock.acquire();

        running = true;
        // A recreated service gets a null intent, which is unused here.
        return START_STICKY; // re-create if the OS kills it while listening
    }

    @Override
    public void onDestroy() {
        running = false;
        if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        cpuLock = null;
        // REMOVE also takes the ongoing notification away.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Create the v2 channel at default importance and drop the old one.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "Listening",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Shown while Echo Korean keeps listening with the screen off.");
                ch.setShowBadge(false);
                ch.setSound(null, null);     // silent — no noise every time it appears
                ch.enableVibration(false);
                ch.enableLights(false);
                nm.createNotificationChannel(ch);
                // remove the old channel
                if (nm.getNotificationChannel("echo_listening") != null) {
                    nm.deleteNotificationChannel("echo_listening");
                }
            }
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking another.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required on Android 12 (API 31) and up.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Before API 26 there are no channels, so the builder takes none.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        return b.setContentTitle("Echo Korean — Listening")
                .setContentText("Your words come back in Korean, even with the screen off.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
