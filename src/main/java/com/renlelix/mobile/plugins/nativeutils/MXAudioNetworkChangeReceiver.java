/*
 * Reads the active network from ConnectivityManager on each connectivity broadcast and dispatches
 * to onConnected or onDisconnected, both empty in this class.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class MXAudioNetworkChangeReceiver extends BroadcastReceiver {
    private ConnectivityManager cm ;
    private NetworkInfo networkInfo;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        cm = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm.getActiveNetworkInfo();
        checkConnection();
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    private void checkConnection(){
        if(networkInfo != null){
            Log.d("MXAudioNetworkChangeReceiver", "State:" + networkInfo.getState());
        }
        // A connected network calls onConnected, and no active network or a DISCONNECTED state
        // calls onDisconnected; other states, such as CONNECTING, trigger neither.
        if(networkInfo != null && networkInfo.isConnected()){
            onConnected();
        }else if(networkInfo == null || networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            onDisconnected();
        }
    }
};
