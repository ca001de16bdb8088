/*
 * Translates between calibration commands and the text messages exchanged with the player, using
 * NetworkMessage for the framing. Outgoing CMD_* codes become calibrator-type messages with a
 * fixed command string. Incoming replies become Bundles whose CALIBRATOR_COMMAND uses the same
 * CMD_* codes, so CalibrationEngine can switch on one set of values. Both methods are static and
 * keep no state.
 */
package com.fennolor.xvisor.calibrator;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fennolor.androidplatform.network.NetworkMessage;

import java.util.ArrayList;

public class CalibratorMessageManager {
    private static final String TAG = "CalibratorMsgMgr";

    public static final String CALIBRATOR_PLAYBACK_CONFIG = "calibrator_playback_config";
    public static final String CALIBRATOR_PLAYBACK_COMPLETED = "calibrator_playbackCompleted";
    public static final String CALIBRATOR_PLAYBACK_STARTED = "calibrator_playbackStarted";
    public static final String CALIBRATOR_ADJUSTMENTS = "calibrator_adjustments";
    public static final String CALIBRATOR_COMMAND = "calibrator_command";
    /**
     * Shared codes: GET_PLAYBACK_CONFIG is answered by PLAYBACK_CONFIG, PLAY_ALL_CHANNELS by
     * PLAY_STARTED and ALL_CHANNELS_DONE, and ADJUST by ADJUSTED. COMPLETE has no decoded reply.
     */
    public static final int CMD_GET_PLAYBACK_CONFIG = 1;
    public static final int CMD_PLAY_ALL_CHANNELS = 2;
    public static final int CMD_ADJUST = 3;
    public static final int CMD_COMPLETE = 4;

    /**
     * GetResponse ignores messages of any other type.
     */
    private static final int MESSAGE_TYPE_CALIBRATOR = 2;

    private static final String CMDTYPE_GET_PLAYBACK_CONFIG = "GET_PLAYBACK_CONFIG";
    private static final String CMDTYPE_PLAY_ALL_CHANNELS = "PLAY_ALL_CHANNELS";
    private static final String CMDTYPE_ADJUST = "RECV_CALIB_ADJ";
    private static final String CMDTYPE_COMPLETE = "CALIB_DONE";
    private static final String RCVTYPE_PLAYBACK_CONFIG = "PLAYBACK_CONFIG";
    private static final String RCVTYPE_PLAY_STARTED = "PLAY_STARTED";
    private static final String RCVTYPE_PLAY_DONE = "ALL_CHANNELS_DONE";
    private static final String RCVTYPE_ADJUSTED = "ADJUSTED";

    /**
     * Returns the serialized message, or an empty string for an unknown code. For CMD_ADJUST the
     * bundle must be non-null and hold the adjustment list under CALIBRATOR_ADJUSTMENTS. Its
     * entries are joined with commas through their toString, and a missing list also yields an
     * empty string.
     */
    public static String BuildCommand(int command, Bundle bundle) {
        String ret = "";
        switch (command) {
            case CMD_GET_PLAYBACK_CONFIG:
                ret = new NetworkMessage(MESSAGE_TYPE_CALIBRATOR, CMDTYPE_GET_PLAYBACK_CONFIG, null).toMessage();
                break;
            case CMD_PLAY_ALL_CHANNELS:
                ret = new NetworkMessage(MESSAGE_TYPE_CALIBRATOR, CMDTYPE_PLAY_ALL_CHANNELS, null).toMessage();
                break;
            case CMD_ADJUST:
                ArrayList<CalibratorAdjustment> arrayList = bundle.getParcelableArrayList(CALIBRATOR_ADJUSTMENTS);
                String payload = "";
                if (arrayList != null) {
                    payload = TextUtils.join(",", arrayList);
                    ret = new NetworkMessage(MESSAGE_TYPE_CALIBRATOR, CMDTYPE_ADJUST, payload).toMessage();
                }
                break;
            case CMD_COMPLETE:
                ret = new NetworkMessage(MESSAGE_TYPE_CALIBRATOR, CMDTYPE_COMPLETE, null).toMessage();
                break;
        }

        return ret;
    }

    /**
     * Returns null for another message type, an unrecognised command string, or a malformed
     * playback config. A NumberFormatException or ArrayIndexOutOfBoundsException during parsing is
     * printed and also gives null.
     */
    public static Bundle GetResponse(String data) {
        Bundle bundle = null;
        try {
            NetworkMessage msg = new NetworkMessage(data);
            Log.d(TAG, data);
            Log.d(TAG, msg.toString());
            if (msg.getMessageType() != MESSAGE_TYPE_CALIBRATOR) {
                return bundle;
            }
            String commandType = msg.getCommandType();
            if (commandType.equals(RCVTYPE_PLAYBACK_CONFIG)) {
                String payload = msg.getPayload();
                String[] inputData = payload.split(",");
                // The config payload must hold exactly 14 comma-separated integers, passed to
                // CalibratorPlaybackConfig in order. Any other count gives null, and a field with
                // spaces or non-digits, such as " 5", throws a NumberFormatException that is
                // caught below.
                if (inputData.length == 14) {
                    CalibratorPlaybackConfig calibratorPlaybackConfig = new CalibratorPlaybackConfig(
                            Integer.valueOf(inputData[0]),
                            Integer.valueOf(inputData[1]),
                            Integer.valueOf(inputData[2]),
                            Integer.valueOf(inputData[3]),
                            Integer.valueOf(inputData[4]),
                            Integer.valueOf(inputData[5]),
                            Integer.valueOf(inputData[6]),
                            Integer.valueOf(inputData[7]),
                            Integer.valueOf(inputData[8]),
                            Integer.valueOf(inputData[9]),
                            Integer.valueOf(inputData[10]),
                            Integer.valueOf(inputData[11]),
                            Integer.valueOf(inputData[12]),
                            Integer.valueOf(inputData[13])
                    );
                    bundle = new Bundle();
                    bundle.putInt(CALIBRATOR_COMMAND, CMD_GET_PLAYBACK_CONFIG);
                    bundle.putParcelable(CALIBRATOR_PLAYBACK_CONFIG, calibratorPlaybackConfig);
                }
            } else if (commandType.equals(RCVTYPE_PLAY_STARTED)) {
                // Both play replies reuse CMD_PLAY_ALL_CHANNELS and are told apart by which
                // boolean flag is set.
                bundle = new Bundle();
                bundle.putInt(CALIBRATOR_COMMAND, CMD_PLAY_ALL_CHANNELS);
                bundle.putBoolean(CALIBRATOR_PLAYBACK_STARTED, true);
            } else if (commandType.equals(RCVTYPE_PLAY_DONE)) {
                bundle = new Bundle();
                bundle.putInt(CALIBRATOR_COMMAND, CMD_PLAY_ALL_CHANNELS);
                bundle.putBoolean(CALIBRATOR_PLAYBACK_COMPLETED, true);
            } else if (commandType.equals(RCVTYPE_ADJUSTED)) {
                // ADJUSTED carries no data; only the command code is set.
                bundle = new Bundle();
                bundle.putInt(CALIBRATOR_COMMAND, CMD_ADJUST);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
