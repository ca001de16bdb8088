/*
 * Runs the main screen and keeps a live link to the PC whose address was saved by
 * ConnectPCActivity. When the parent class reports Wi-Fi up, ConnectToPC starts
 * NetworkCommunicator with a listener that asks the PC for its name once connected and passes
 * every connection event and every received message on to each attached fragment. A one-second
 * Handler loop counts silent seconds in mTimeout, and any received data resets it to zero. When
 * the count passes TIMEOUT, or the connection fails, drops or Wi-Fi goes off, the communicator is
 * stopped and an indefinite snackbar offers a way back in.
 */
package com.fennolor.xvisor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fennolor.xvisor.about.AboutActivity;
import com.fennolor.xvisor.calibrator.CalibratorActivity;
import com.fennolor.xvisor.connectpc.ConnectPCActivity;
import com.fennolor.xvisor.connectpc.ConnectPCMessageManager;
import com.fennolor.xvisor.utils.CustomSnackbar;
import com.fennolor.xvisor.utils.NetworkCommunication;
import com.fennolor.xvisor.utils.NetworkCommunicator;
import com.fennolor.xvisor.utils.NetworkCommunicatorFragment;

public class MainActivity extends NetworkAwareActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        NetworkCommunication {

    private static final String TAG = "MainActivity";
    /**
     * The watchdog gives up only when mTimeout is already above this value at a tick, so with no
     * data at all a link lasts about twelve seconds after onConnected: ticks at 1 s to 11 s raise
     * the count from 0 to 11, and the tick at 12 s stops it.
     */
    private static final int TIMEOUT = 10;
        // Number of "seconds" to wait for a reply from the PC

    private CoordinatorLayout mCoordinatorLayout;
    private NetworkCommunicator mNetworkCommunicator;

    private DrawerLayout mDrawerLayout;
    private Snackbar mSnackbar;
    private String mPCName;
    /**
     * Silent seconds since the last data or connection. The failure paths set it to TIMEOUT + 1 so
     * that a queued tick ends the loop instead of posting another one.
     */
    private int mTimeout;
    private Handler mHandler;
    /**
     * The watchdog tick. It is posted from onConnected and then reposts itself once a second until
     * the count runs out or onPause or ConnectToPC removes it.
     */
    private Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNetworkCommunicator = new NetworkCommunicator();

        // Set the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hide AppName on centre of toolbar
        getSupportActionBar().setTitle("");

        // For Snackbar
        mCoordinatorLayout = findViewById(R.id.cly_main);
        mSnackbar = null;

        // Code for drawer
        mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(toggle);
        // Matches the toolbar's drawer indicator to the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Code for PC interactions
        mPCName = "";
        mHandler = new Handler();
        final long ONE_SECOND = 1000L;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Once the count is past the limit, the link counts as dead. The tick stops the
                // communicator and does not repost, so the loop ends until the next onConnected.
                if(mTimeout > TIMEOUT) {
                    mNetworkCommunicator.Stop();
                    mSnackbar = CustomSnackbar.make(mCoordinatorLayout,
                            R.string.err_not_connected, Snackbar.LENGTH_INDEFINITE,
                            ContextCompat.getColor(MainActivity.this, R.color.colorSnackbarBg),
                            ContextCompat.getColor(MainActivity.this, R.color.colorSnackbarText),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    StartConnectPCActivity();
                                }
                            });
                    mSnackbar.show();
                }
                else {
                    Log.i("CK", "" + mTimeout);
                    mTimeout++;
                    // Each tick schedules the next one, which keeps exactly one pending tick while
                    // the connection is alive.
                    mHandler.postDelayed(mRunnable, ONE_SECOND);
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The name is cleared so that the connect screen opened after resuming does not show a PC
        // that is no longer connected.
        mPCName = "";
        // The connection is closed on every pause. A new one is made only when the parent class
        // reports Wi-Fi connected again.
        mNetworkCommunicator.Stop();
        // No tick runs while paused; the next connection starts the loop again.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Code for drawer
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_connect:
                StartConnectPCActivity();
                break;

            case R.id.nav_calibration:
                startActivity(new Intent(this, CalibratorActivity.class));
                break;

            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
        // Code for drawer
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void Send(String msg) {
        // Passes the message straight to the shared communicator, so fragments write through the
        // same connection whose events this activity hands out.
        mNetworkCommunicator.Send(msg);
    }

    @Override
    protected void WifiConnected() {
        // Only the latest snackbar is kept. An indefinite error from an earlier failure stays on
        // screen unless it is dismissed here before a new attempt.
        if(mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        ConnectToPC();
    }

    @Override
    protected void WifiNotConnected() {
        // Puts the count above TIMEOUT so a tick already in the queue ends the loop on its next
        // run rather than reposting.
        mTimeout = TIMEOUT + 1;
        mPCName = "";
        mNetworkCommunicator.Stop();

        mSnackbar = CustomSnackbar.make(mCoordinatorLayout,
                R.string.err_wifi_disabled, Snackbar.LENGTH_INDEFINITE,
                ContextCompat.getColor(this, R.color.colorSnackbarBg),
                ContextCompat.getColor(this, R.color.colorSnackbarText),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        mSnackbar.show();
    }

    // Opens the screen for connecting to a PC, passing the current PC name.
    private void StartConnectPCActivity() {
        // mPCName stays empty until the PC answers CMD_GET_PC_NAME, and it is reset on pause and
        // disconnect, so the connect screen may receive an empty name.
        Intent intent = new Intent(this, ConnectPCActivity.class);
        intent.putExtra(ConnectPCActivity.XTRA_PCNAME, mPCName);
        startActivity(intent);

    }

    private void ConnectToPC() {
        // A true PREF_CONNECTED_BEFORE flag and PREF_SERVER_ADDRESS are both read from default
        // shared preferences, where ConnectPCActivity's keys are looked up.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bConnectedBefore = pref.getBoolean(ConnectPCActivity.PREF_CONNECTED_BEFORE, false);

        // Code to check if app is being launched for the first time, i.e. not yet connected to PC
        if(!bConnectedBefore) {
            // No connection is tried on first launch, so the count is pushed past the limit to
            // keep any tick from reposting.
            mTimeout = TIMEOUT + 1;
            mSnackbar = CustomSnackbar.make(mCoordinatorLayout,
                    R.string.err_first_launch, Snackbar.LENGTH_INDEFINITE,
                    ContextCompat.getColor(this, R.color.colorSnackbarBg),
                    ContextCompat.getColor(this, R.color.colorSnackbarText),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StartConnectPCActivity();
                        }
                    });
            mSnackbar.show();
        }
        else {
            // With no saved address the empty string is handed to the communicator as is.
            String serverAddress = pref.getString(
                    ConnectPCActivity.PREF_SERVER_ADDRESS, "");
            Log.d(TAG, serverAddress);
            // A tick left from an earlier connection must neither run beside the new loop nor
            // stop the new connection.
            mHandler.removeCallbacks(mRunnable);
            // The listener's callbacks share mTimeout, mPCName and mSnackbar with the watchdog
            // tick. Each callback updates that state first and then forwards the event to the
            // fragments.
            mNetworkCommunicator.Start(serverAddress, new NetworkCommunicator.NetworkListener() {
                @Override
                public void onDataReceived(String data) {
                    // Reset the time count.
                    mTimeout = 0;

                    // The activity reads only the name reply itself. Any other recognised command,
                    // or a null result, falls through unhandled here, but the raw text still goes
                    // to the fragments below.
                    Bundle response = ConnectPCMessageManager.GetResponse(data);
                    if(response != null) {
                        // CMD_GET_PC_NAME answers the name request sent in onConnected.
                        switch (response.getInt(ConnectPCMessageManager.PC_COMMAND)) {
                            case ConnectPCMessageManager.CMD_GET_PC_NAME: // PC device name
                                mPCName = response.getString(ConnectPCMessageManager.PC_NAME);
                                break;
                        }
                    }
                    // Every non-null fragment in the support fragment manager receives the raw
                    // text, including the name reply already handled above.
                    for(Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if(fragment != null) {
                            ((NetworkCommunicatorFragment)fragment).onDataReceived(data);
                        }
                    }
                }

                @Override
                public void onConnected() {
                    // Start communicating with the PC by requesting its device name.
                    mNetworkCommunicator.Send(ConnectPCMessageManager.BuildCommand(
                            ConnectPCMessageManager.CMD_GET_PC_NAME, null));

                    // The fragments are told about the connection after the name request has been
                    // sent, so anything they send follows that request on the wire.
                    for(Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if(fragment != null) {
                            ((NetworkCommunicatorFragment)fragment).onConnected();
                        }
                    }

                    // Start counting.
                    mTimeout = 0;
                    // The first tick runs one second after connecting. Together with the zero
                    // count set above, this starts the silence budget fresh for the new link.
                    mHandler.postDelayed(mRunnable, 1000);
                }

                @Override
                public void onConnectionFailed() {
                    // The count is pushed past the limit before the fragments are told, so a tick
                    // left in the queue ends the loop instead of going on.
                    mTimeout = TIMEOUT + 1;
                    for(Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if(fragment != null) {
                            ((NetworkCommunicatorFragment)fragment).onConnectionFailed();
                        }
                    }

                    // The snackbar's action opens the connect screen, letting the user choose or
                    // re-enter a PC after the attempt failed.
                    mSnackbar = CustomSnackbar.make(mCoordinatorLayout,
                            R.string.err_not_connected, Snackbar.LENGTH_INDEFINITE,
                            ContextCompat.getColor(MainActivity.this, R.color.colorSnackbarBg),
                            ContextCompat.getColor(MainActivity.this, R.color.colorSnackbarText),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    StartConnectPCActivity();
                                }
                            });
                    mSnackbar.show();
                }

                @Override
                public void onDisconnected() {
                    // A dropped link ends the watchdog and clears the PC name, so later connect
                    // screens start without a stale name.
                    mTimeout = TIMEOUT + 1;
                    mPCName = "";
                    for(Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if(fragment != null) {
                            ((NetworkCommunicatorFragment)fragment).onDisconnected();
                        }
                    }

                    mSnackbar = CustomSnackbar.make(mCoordinatorLayout,
                            R.string.err_not_connected, Snackbar.LENGTH_INDEFINITE,
                            ContextCompat.getColor(MainActivity.this, R.color.colorSnackbarBg),
                            ContextCompat.getColor(MainActivity.this, R.color.colorSnackbarText),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    StartConnectPCActivity();
                                }
                            });
                    mSnackbar.show();
                }
            });
        }
    }
}
