package com.raldedor.player;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova's launcher activity: loads the start page that config.xml names.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // CordovaActivity's onCreate reads config.xml and sets launchUrl, so it has to run before
        // loadUrl.
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
