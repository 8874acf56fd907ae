package com.norritra.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered explicitly to guarantee availability in the JS bridge.
        registerPlugin(KeepAlivePlugin.class);
        // Registration must come before super.onCreate, which builds the bridge.
        registerPlugin(ContinuousSpeechPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
