/*
 * Launches MainActivity through Start and checks that its bridge runs on a CapacitorWebView and
 * that KeepAlive and ContinuousSpeech each answer successfully, replies arriving in call order.
 */
package com.norritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchGivesABridgeInWhichBothPluginsAnswer() {
        Start app = new Start();
        app.launch();
        assertTrue(app.activity.getBridge().getWebView() instanceof com.getcapacitor.CapacitorWebView);

        app.call("KeepAlive", "isRunning", "{}");
        app.call("ContinuousSpeech", "isListening", "{}");

        List<String> replies = app.replies();
        assertEquals(2, replies.size());
        assertTrue(replies.get(0), replies.get(0).contains("\"pluginId\":\"KeepAlive\",\"methodName\":\"isRunning\","
                + "\"success\":true,\"data\":{\"running\":"));
        // No start was called, so ContinuousSpeech reports not listening.
        assertTrue(replies.get(1), replies.get(1).contains("\"success\":true,\"data\":{\"listening\":false}"));
    }
}
