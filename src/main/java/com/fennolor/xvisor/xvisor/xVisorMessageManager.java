/*
 * Translates the app's command constants into NetworkMessage text and turns incoming
 * sound-location messages into a Bundle of SoundPoint objects. BuildCommand produces the outgoing
 * start or stop request. GetResponse parses a received string and returns null unless it is a type
 * 1 message carrying SONIC_LOCATIONS with a payload that parses.
 */
package com.fennolor.xvisor.xvisor;

import android.os.Bundle;
import android.util.Log;

import com.fennolor.androidplatform.network.NetworkMessage;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message handling for the Network Communicator.
 */
public class xVisorMessageManager {
    private static final String TAG = "xVisorMessageManager";

    private static final int MESSAGE_TYPE_XVISOR = 1;

    private static final String CMDTYPE_XVISOR_START_SEND = "START_SENDING";
    private static final String CMDTYPE_XVISOR_STOP_SEND = "STOP_SENDING";
    private static final String RCVTYPE_XVISOR_SOUND_LOCATION = "SONIC_LOCATIONS";

    // Bundle payload
    public static final String XVISOR_SONIC_LOCATIONS = "xvisor_sonic_locations";

    public static final int CMD_XVISOR_START_SEND = 1;
    public static final int CMD_XVISOR_STOP_SEND = 2;

    /**
     * Unknown commandMode values return the empty string.
     */
    public static String BuildCommand(int commandMode, Bundle commandParams){
        String message = "";

        NetworkMessage msg = null;
        switch (commandMode){
            case CMD_XVISOR_START_SEND:
                msg = new NetworkMessage(MESSAGE_TYPE_XVISOR, CMDTYPE_XVISOR_START_SEND, null);
                message = msg.toMessage();
                break;

            case CMD_XVISOR_STOP_SEND:
                msg = new NetworkMessage(MESSAGE_TYPE_XVISOR, CMDTYPE_XVISOR_STOP_SEND, null);
                message = msg.toMessage();
                break;

            default:
                break;
        }
        return message;
    }

    public static Bundle GetResponse(String data) {
        NetworkMessage msg;
        Bundle ret = null;
        try {
            msg = new NetworkMessage(data);
            Log.d(TAG, data);
            Log.d(TAG, msg.toString());

            if (msg.getMessageType() == MESSAGE_TYPE_XVISOR) {

                switch (msg.getCommandType()) {
                    case RCVTYPE_XVISOR_SOUND_LOCATION:
                        String pay = msg.getPayload();
                        if(pay == null) {
                            break;
                        }

                        try {
                            ArrayList<SoundPoint> soundPoints = new ArrayList<>();

                            // Points are separated by '^'. For example, "1;2;3;4^bad" gives one
                            // point built from 1, 2 and 3; "bad" lacks the semicolons, so it is
                            // skipped.
                            String[] points = pay.split("\\^");
                            for (int i = 0; i < points.length; ++i) {
                                String point = points[i];
                                Pattern pattern;
                                Matcher matcher;
                                // Because matches() must cover the whole segment, the lazy fourth
                                // group takes everything after the third semicolon, so "1;2;3;4;5"
                                // yields a fourth field of "4;5".
                                pattern = Pattern.compile("(.*?);(.*?);(.*?);(.*?)");
                                matcher = pattern.matcher(point);
                                if(matcher.matches() && matcher.groupCount() == 4 ) {
                                    // Only the first three fields become floats; the fourth is
                                    // matched but not read.
                                    soundPoints.add(new SoundPoint(Float.valueOf(matcher.group(1)), Float.valueOf(matcher.group(2)), Float.valueOf(matcher.group(3))));
                                }
                            }

                            ret = new Bundle();
                            ret.putParcelableArrayList(XVISOR_SONIC_LOCATIONS, soundPoints);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            ret = null;
        }

        return ret;
    }
}
