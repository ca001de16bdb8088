/*
 * Shows a single toggle for a remote scout mode and keeps it in step with the connection.
 * NetworkListener callbacks enable or dim the controls. On connect it requests the current status,
 * and replies that ScoutMessageManager parses into a SCOUT_MODE flag set the toggle. Toggle
 * changes become ENABLE or DISABLE commands passed to the host MainActivity's Send.
 */
package com.fennolor.xvisor.scout;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.xvisor.MainActivity;
import com.fennolor.xvisor.R;
import com.fennolor.xvisor.utils.NetworkCommunicatorFragment;

public class ScoutFragment extends NetworkCommunicatorFragment {
    private static final String TAG = "ScoutFragment";

    private View mMainLayout;

    private ToggleButton mTBOnOff;
    private TextView mTVDescription;


    public ScoutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scout, container, false);

        // Kept so Enable and Disable can change the opacity of the whole screen.
        mMainLayout = rootView;

        mTBOnOff = rootView.findViewById(R.id.tb_scout);

        mTVDescription = rootView.findViewById(R.id.tv_description);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated " + savedInstanceState);

        // Starts dimmed, matching Disable; only onConnected restores full opacity.
        mMainLayout.setAlpha(0.5f);

        // Runs for user taps and also for setChecked in onDataReceived when the state changes, so
        // a status reply that flips the toggle also sends the matching command.
        mTBOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    ((MainActivity) getActivity()).Send(ScoutMessageManager.BuildCommand(ScoutMessageManager.CMD_SCOUT_ENABLE, null));
                } else {
                    ((MainActivity) getActivity()).Send(ScoutMessageManager.BuildCommand(ScoutMessageManager.CMD_SCOUT_DISABLE, null));
                }
            }
        });
    }

    @Override
    public void onConnectionFailed() {
        Disable();
    }

    @Override
    public void onConnected() {
        Enable();
        ((MainActivity) getActivity()).Send(ScoutMessageManager.BuildCommand(ScoutMessageManager.CMD_SCOUT_GET_STATUS, null));
    }

    @Override
    public void onDisconnected() {
        Disable();
    }

    private void Enable(){
        mTBOnOff.setEnabled(true);
        mTVDescription.setEnabled(true);

        mMainLayout.setAlpha(1.0f);
    }

    private void Disable(){
        mTBOnOff.setEnabled(false);
        mTVDescription.setEnabled(false);

        mMainLayout.setAlpha(0.5f);
    }

    @Override
    public void onDataReceived(String data) {
        Bundle bundle = ScoutMessageManager.GetResponse(data);
        Log.d(TAG, "onDataReceived " + data + " bundle " + bundle);

        // Null for any message that is not a scout IS_ENABLED or IS_DISABLED reply, so other
        // traffic leaves the toggle unchanged.
        if(bundle != null) {
            if (bundle.containsKey(ScoutMessageManager.SCOUT_MODE)) {
                boolean isChecked = bundle.getBoolean(ScoutMessageManager.SCOUT_MODE);

                mTBOnOff.setChecked(isChecked);
            }
        }
    }
}
