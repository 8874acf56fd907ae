package com.norritra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: MainActivity run by Robolectric as Android runs it, with the web code's part read from the
 * file that -Dcalls names, a line at a time (see README). Prints every reply and event that reaches JS,
 * and the foreground notification appearing and going.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** What the bridge hands to window.Capacitor.fromNative, in order; registered in robolectric.properties. */
    @Implements(WebView.class)
    public static class Js extends ShadowWebView {
        static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            String head = "window.Capacitor.fromNative(";
            if (script.startsWith(head)) sent.add(script.substring(head.length(), script.length() - 1));
            super.evaluateJavascript(script, callback);
        }
    }

    MainActivity activity;
    ServiceController<KeepAliveService> service;
    private Notification shown;
    private int callbackIds = 0;
    private int startIds = 0;

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split(" ", 3);
            if (w[0].equals("wait")) {
                pass(Long.parseLong(w[1]));
            } else if (w[0].equals("hear")) {
                hear(w[1], w.length > 2 ? w[2] : "");
            } else {
                int space = line.indexOf(' ');
                String[] target = (space < 0 ? line : line.substring(0, space)).split("\\.");
                call(target[0], target[1], space < 0 ? "{}" : line.substring(space + 1));
            }
            print();
        }
    }

    /** Prints and forgets what reached JS and the notification's changes since the last look. */
    private void print() {
        for (String payload : replies()) System.out.println(payload);
        Notification now = notification();
        if (now != null && shown == null) {
            System.out.println("notification: " + now.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + now.extras.getString(Notification.EXTRA_TEXT));
        } else if (now == null && shown != null) {
            System.out.println("notification gone");
        }
        shown = now;
    }

    /** Sets the phone up as a phone has it (a WebView package, a speech service) and launches the app. */
    MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ResolveInfo speech = new ResolveInfo();
        speech.serviceInfo = new ServiceInfo();
        speech.serviceInfo.packageName = "com.google.android.as";
        speech.serviceInfo.name = "RecognitionService";
        shadowOf(context().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), speech);
        Js.sent.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Posts a call as Capacitor's JS does and runs it; returns its callbackId. */
    String call(String plugin, String method, String options) {
        String id = String.valueOf(++callbackIds);
        try {
            Object handler = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
            Method post = handler.getClass().getMethod("postMessage", String.class);
            post.invoke(handler, "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                    + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return id;
    }

    /** What the speech service reports to the newest recognizer: ready, partial TEXT, final TEXT, error CODE. */
    void hear(String what, String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = results(text);
        switch (what) {
            case "ready": shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle()); break;
            case "partial": shadowOf(recognizer).triggerOnPartialResults(results); break;
            case "final": shadowOf(recognizer).triggerOnResults(results); break;
            case "error": shadowOf(recognizer).triggerOnError(Integer.parseInt(text)); break;
            default: throw new IllegalArgumentException("hear " + what);
        }
        settle();
    }

    /** A recognizer's results holding one match. */
    static Bundle results(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    /** Lets ms pass on the app's clock and runs what falls due. */
    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Runs every looper until none has work due, then does Android's part for the services. */
    void settle() {
        boolean idle;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) idle &= shadowOf(looper).isIdle();
        } while (!idle);
        runServices();
    }

    private void runServices() {
        ComponentName ours = new ComponentName(context(), KeepAliveService.class);
        Intent intent;
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            if (!ours.equals(intent.getComponent())) continue;
            if (service == null) service = Robolectric.buildService(KeepAliveService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startIds);
        }
        while ((intent = shadowOf(context()).getNextStoppedService()) != null) {
            if (ours.equals(intent.getComponent()) && service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Replies and events that reached JS since the last call, oldest first. */
    List<String> replies() {
        synchronized (Js.sent) {
            List<String> out = new ArrayList<>(Js.sent);
            Js.sent.clear();
            return out;
        }
    }

    /** The notification on show, or null. */
    Notification notification() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }
}
