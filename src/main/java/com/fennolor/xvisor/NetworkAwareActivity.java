package com.fennolor.xvisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity that, while resumed, tells its subclass whether Wi-Fi is connected: once on each
 * resume, and again whenever that state changes.
 */
public abstract class NetworkAwareActivity extends AppCompatActivity {
    private static final String TAG = "NetworkAwareActivity";

    // The state last reported; null until the first report after a resume.
    private Boolean mWifiConnected;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkWifi();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mWifiConnected = null;
        checkWifi();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mConnectivityReceiver);
        super.onPause();
    }

    /**
     * Reports the current state unless it is the one reported last.
     */
    private void checkWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        if (mWifiConnected == null || mWifiConnected != connected) {
            mWifiConnected = connected;
            if (connected) {
                WifiConnected();
            } else {
                WifiNotConnected();
            }
        }
    }

    protected abstract void WifiConnected();

    protected abstract void WifiNotConnected();
}
