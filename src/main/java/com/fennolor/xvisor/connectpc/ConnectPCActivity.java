/*
 * Finds a PC on the local network and confirms it, driven by a five-state machine held in mState.
 * SetState maps each state onto the icon, texts, button labels and visibility of the screen.
 * Pressing start runs NetworkDiscover, and each discovered address gets a NetworkCommunicator that
 * asks for the PC name once connected. A name reply moves to the success state, saves the address
 * in default shared preferences and closes the link. Opening the screen with a non-default PC name
 * in the intent extra shows the connected state instead of idle, and Disconnect stores an empty
 * address. The NetworkAwareActivity Wi-Fi callbacks disable the main button and offer the Wi-Fi
 * settings while Wi-Fi is down.
 */
package com.fennolor.xvisor.connectpc;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.xvisor.NetworkAwareActivity;
import com.fennolor.xvisor.R;
import com.fennolor.xvisor.utils.CustomSnackbar;
import com.fennolor.xvisor.utils.NetworkCommunicator;
import com.fennolor.xvisor.utils.NetworkDiscover;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 *     1. Start/Cancel button  - start or cancel discovery
 *     2. Retry button shown only during Connection Failure
 *     3. Instructions shown only during Connection Failure
 *     4. When WiFi is not connected, a SnackBar with action button guides user to the WiFi Settings page
 **/

public class ConnectPCActivity extends NetworkAwareActivity {
    private static final String TAG = "ConnectPCActivity";

    private static final int STATE_IDLE                 = 0;
    private static final int STATE_CONNECTING           = 1;
    private static final int STATE_CONNECT_FAILED       = 2;
    private static final int STATE_CONNECT_SUCCESSFUL   = 3;
    private static final int STATE_CONNECTED            = 4;

    public static final String PREF_SERVER_ADDRESS = "pref_server_address";
    public static final String PREF_CONNECTED_BEFORE = "pref_connected_before";
    public static final String XTRA_PCNAME = "xtra_pcname";
    /**
     * Default name, which also marks that no PC name was passed in; onCreate compares against it
     * to choose the first state.
     */
    private static final String PCNAME = "Unknown";

    private CoordinatorLayout mCoordinatorLayout;
    private Snackbar mSnackbar;
    private ImageView mIVStatus;
    private TextView mTVStatus, mTVInstruction;
    private Button mBtnMain, mBtnRetry;
    private RecyclerView mRVErrMsg;
    private View mButtonSpacing;
    /**
     * Spins the status icon while the state is STATE_CONNECTING; SetState starts it there and
     * cancels it in the idle, failed and success states.
     */
    RotateAnimation mRotateAnimation;

    private String mPCName, mIPAddress;
    private int mState;
    private NetworkDiscover mNetworkDiscover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect_pc);
        mPCName = PCNAME;

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // Bundle.getString with a default falls back to PCNAME when the extra is absent.
        if(extra != null) mPCName = extra.getString(XTRA_PCNAME, PCNAME);

        mCoordinatorLayout = findViewById(R.id.cly_main);
        mSnackbar = null;

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mNetworkDiscover = new NetworkDiscover();

        mIVStatus = findViewById(R.id.iv_status);
        // Rotates from 360 down to 0 degrees around the icon's centre, so the icon spins
        // counterclockwise once per second, repeating until SetState cancels it.
        mRotateAnimation =  new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1000);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);

        mTVStatus = findViewById(R.id.tv_status);
        mTVInstruction = findViewById(R.id.tv_instruction);

        mRVErrMsg = findViewById(R.id.rv_errormsg);
        mRVErrMsg.setLayoutManager(new LinearLayoutManager(this));
        // The failure instructions come from a string array resource, and NumberedMessageAdapter
        // shows them as a numbered list.
        ArrayList<String> messages = new ArrayList<>(
                Arrays.asList(getResources().getStringArray(R.array.instructions_connection_failed)));
        mRVErrMsg.setAdapter(new NumberedMessageAdapter(messages));
        mRVErrMsg.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes every touch on the list, so it cannot be scrolled or tapped by
        // touch.
        mRVErrMsg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        mButtonSpacing = findViewById(R.id.button_spacing);

        mBtnMain = findViewById(R.id.btn_main);
        mBtnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The meaning of the main button follows the state: start discovery, cancel it,
                // dismiss a failure, proceed by leaving the screen, or disconnect.
                switch(mState) {
                    case STATE_IDLE:
                        SetState(STATE_CONNECTING);
                        DetectPC();
                        break;
                    case STATE_CONNECTING:
                        SetState(STATE_IDLE);
                        StopDetectPC();
                        break;
                    case STATE_CONNECT_FAILED:
                        SetState(STATE_IDLE);
                        break;
                    case STATE_CONNECT_SUCCESSFUL:
                        // In this state onBackPressed goes to super, so the activity is left.
                        onBackPressed();
                        break;
                    case STATE_CONNECTED:
                        // Disconnect calls SetState(STATE_IDLE) again, and that second call does
                        // nothing because the state is already idle.
                        SetState(STATE_IDLE);
                        Disconnect();
                        break;
                }
            }
        });
        mBtnRetry = findViewById(R.id.btn_retry);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts discovery straight from the failed state, without passing through
                // idle.
                SetState(STATE_CONNECTING);
                DetectPC();
            }
        });

        // -1 matches no state, so SetState's equality check never skips the first call below and
        // the views always get their initial setup.
        mState = -1;
        // An empty or default name means no known PC, so the screen starts idle; any other name is
        // shown as already connected.
        if(mPCName.isEmpty() || PCNAME.equals(mPCName)) {
            SetState(STATE_IDLE);
        } else {
            SetState(STATE_CONNECTED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        // Back during discovery only cancels it and keeps the screen open; in every other state it
        // leaves the activity.
        if(mState == STATE_CONNECTING) {
            SetState(STATE_IDLE);
            StopDetectPC();
        }
        else {
            super.onBackPressed();
        }
    }

    private void DetectPC() {
        mNetworkDiscover.Start(new NetworkDiscover.DiscoveryListener() {
            @Override
            public void onDiscovered(String IPAddress) {
                Log.d(TAG, "IP: " + IPAddress);
                mIPAddress = IPAddress;
                // Each onDiscovered call creates its own communicator, and mIPAddress keeps the
                // most recent discovered address, which is the one saved on success.
                NetworkCommunicator networkCommunicator = new NetworkCommunicator();
                networkCommunicator.Start(mIPAddress, new NetworkCommunicator.NetworkListener() {
                    @Override
                    public void onConnectionFailed() {
                        SetState(STATE_CONNECT_FAILED);
                    }

                    @Override
                    public void onConnected() {
                        // First step of the handshake: ask the PC for its name; the reply comes
                        // back through onDataReceived.
                        networkCommunicator.Send(ConnectPCMessageManager.BuildCommand(ConnectPCMessageManager.CMD_GET_PC_NAME, null));
                    }

                    @Override
                    public void onDisconnected() {
                        // Closed before the PC sent its name: the PC is not verified, so nothing
                        // is saved. After the name, success is already shown.
                        if(mState == STATE_CONNECTING) SetState(STATE_CONNECT_FAILED);
                    }

                    @Override
                    public void onDataReceived(String data) {
                        Bundle bundle = ConnectPCMessageManager.GetResponse(data);
                        Log.d(TAG, "onDataReceived " + data + " bundle " + bundle);
                        if(bundle != null) {
                            // GetResponse returns null for unparsable input and for any message
                            // other than a PC-name reply, so only that reply reaches this switch.
                            switch(bundle.getInt(ConnectPCMessageManager.PC_COMMAND)) {
                                case ConnectPCMessageManager.CMD_GET_PC_NAME:
                                    mPCName = bundle.getString(ConnectPCMessageManager.PC_NAME);
                                    // The state leaves STATE_CONNECTING before Stop, so any
                                    // onDisconnected that follows finds a state other than
                                    // connecting and leaves the success screen in place.
                                    SetState(STATE_CONNECT_SUCCESSFUL);
                                    networkCommunicator.Stop();
                                    break;
                            }
                        }
                    }
                });
            }

            // Nothing to do on cancel, because the callers of StopDetectPC set the state
            // themselves.
            @Override
            public void onCancelled() {
            }

            // Only ERROR_NO_SERVICE_FOUND changes the state. Other codes leave it as it is.
            @Override
            public void onError(int error) {
                // A failure here shows the retry button and the numbered instructions.
                if(error == NetworkDiscover.ERROR_NO_SERVICE_FOUND)
                    SetState(STATE_CONNECT_FAILED);
            }
        });
    }

    private void StopDetectPC() {
        mNetworkDiscover.Stop();
    }
    /**
     * Stores an empty server address but keeps the connected-before flag true, so the preferences
     * record that a PC was used without naming a current address.
     */
    private void Disconnect() {
        mIPAddress = "";
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(PREF_SERVER_ADDRESS, mIPAddress)
                .putBoolean(PREF_CONNECTED_BEFORE, true)
                .apply();
        SetState(STATE_IDLE);
    }

    /**
     * A call with the current state returns without touching any view. Each case sets the icon,
     * both texts, the main button and the three failure-only views, so the screen does not depend
     * on which state came before.
     */
    private void SetState(int state) {
        if(mState != state) {
            mState = state;
            switch(mState) {
                case STATE_IDLE:
                    mIVStatus.setImageResource(R.drawable.ic_connection_start);
                    // cancel stops the running rotation and reset clears its progress, so the next
                    // startAnimation begins a fresh spin.
                    mRotateAnimation.cancel();
                    mRotateAnimation.reset();
                    mTVStatus.setText("");
                    mTVInstruction.setText(getString(R.string.instruction_idle));
                    mBtnMain.setText(getText(R.string.start));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_red));
                    mRVErrMsg.setVisibility(View.GONE);
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);
                    break;
                case STATE_CONNECTING:
                    mIVStatus.setImageResource(R.drawable.ic_connecting);
                    mIVStatus.startAnimation(mRotateAnimation);
                    mTVStatus.setText(getText(R.string.status_connecting));
                    mTVInstruction.setText(getString(R.string.instruction_connecting));
                    mBtnMain.setText(getText(R.string.cancel));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_gray));
                    mRVErrMsg.setVisibility(View.GONE);
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);
                    break;
                case STATE_CONNECT_FAILED:
                    mIVStatus.setImageResource(R.drawable.ic_connection_failed);
                    mRotateAnimation.cancel();
                    mRotateAnimation.reset();
                    mTVStatus.setText(getText(R.string.status_connection_failed));
                    mTVInstruction.setText("");
                    // After a failure the main button says cancel and returns to idle, while retry
                    // appears beside it with mButtonSpacing between the two.
                    mBtnMain.setText(getText(R.string.cancel));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_gray));
                    mRVErrMsg.setVisibility(View.VISIBLE);
                    mBtnRetry.setVisibility(View.VISIBLE);
                    mButtonSpacing.setVisibility(View.VISIBLE);
                    break;
                case STATE_CONNECT_SUCCESSFUL:
                    mIVStatus.setImageResource(R.drawable.ic_connection_successful);
                    mRotateAnimation.cancel();
                    mRotateAnimation.reset();
                    mTVStatus.setText(getText(R.string.status_connection_success));
                    // The instruction is formatted with mPCName, which by now holds the name the
                    // PC reported.
                    mTVInstruction.setText(getString(R.string.instruction_connection_success, mPCName));
                    mBtnMain.setText(getText(R.string.proceed));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_red));
                    mRVErrMsg.setVisibility(View.GONE);
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);

                    // Saving happens only on entering the success state: it stores the address
                    // that answered and sets the connected-before flag; apply queues the write
                    // without blocking.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString(PREF_SERVER_ADDRESS, mIPAddress)
                            .putBoolean(PREF_CONNECTED_BEFORE, true)
                            .apply();
                    break;
                // Entered only from onCreate when a PC name arrived in the intent, so the rotation
                // was never started and is left alone here.
                case STATE_CONNECTED:
                    mIVStatus.setImageResource(R.drawable.ic_connection_successful);
                    mTVStatus.setText(getText(R.string.status_connected));
                    mTVInstruction.setText(getString(R.string.instruction_connection_success, mPCName));
                    mBtnMain.setText(getText(R.string.disconnect));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_red));
                    mRVErrMsg.setVisibility(View.GONE);
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    protected void WifiConnected() {
        // Removes the Wi-Fi warning if one is showing, then lets the main button work again.
        if(mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        mBtnMain.setEnabled(true);
    }

    @Override
    protected void WifiNotConnected() {
        // Losing Wi-Fi cancels any discovery in progress and forces idle; the main button stays
        // disabled until WifiConnected runs.
        if(mState == STATE_CONNECTING) StopDetectPC();
        SetState(STATE_IDLE);
        mBtnMain.setEnabled(false);
        // The indefinite snackbar stays until dismissed, its action opens the system Wi-Fi
        // settings, and it is kept in mSnackbar so WifiConnected can dismiss it.
        mSnackbar = CustomSnackbar.make(mCoordinatorLayout, R.string.err_wifi_disabled, Snackbar.LENGTH_INDEFINITE,
                ContextCompat.getColor(this, R.color.colorSnackbarBg),
                ContextCompat.getColor(this, R.color.colorSnackbarText),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity( new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        mSnackbar.show();
    }

    /**
     * Binds the failure instructions into rows that each have a number and a message.
     */
    private class NumberedMessageAdapter extends RecyclerView.Adapter<NumberedMessageAdapter.ViewHolder> {

        ArrayList<String> mMessages;

        public NumberedMessageAdapter(ArrayList<String> messages) {
            mMessages = messages;
        }

        @Override
        public NumberedMessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_numbered_message, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // number_bullet is formatted with position + 1, so the first message, at position 0,
            // shows as number 1.
            holder.mTVNumber.setText(getString(R.string.number_bullet, position + 1));
            holder.mTVMessage.setText(mMessages.get(position));
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTVNumber, mTVMessage;

            ViewHolder(View itemView) {
                super(itemView);
                mTVNumber = itemView.findViewById(R.id.tv_number);
                mTVMessage = itemView.findViewById(R.id.tv_message);
            }
        }
    }
}
