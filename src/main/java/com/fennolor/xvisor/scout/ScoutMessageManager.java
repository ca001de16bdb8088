/*
 * Translates between scout commands and the NetworkMessage text exchanged with the remote side.
 * Outgoing, an int constant becomes a type-3 message with a command word and no payload. Incoming,
 * a message of the same type is reduced to a Bundle holding one boolean under SCOUT_MODE.
 */
package com.fennolor.xvisor.scout;

import android.os.Bundle;
import android.util.Log;

import com.fennolor.androidplatform.network.NetworkMessage;

public class ScoutMessageManager {
    private static final String TAG = "ScoutMessageManager";

    private static final int MESSAGE_TYPE_SCOUT = 3;
    private static final String CMDTYPE_SCOUT_GET_STATUS = "GET_STATUS";
    private static final String CMDTYPE_SCOUT_ENABLE = "ENABLE";
    private static final String CMDTYPE_SCOUT_DISABLE = "DISABLE";

    public static final int CMD_SCOUT_GET_STATUS = 1;
    public static final int CMD_SCOUT_ENABLE = 2;
    public static final int CMD_SCOUT_DISABLE = 3;

    private static final String RCVTYPE_IS_ENABLED = "IS_ENABLED";
    private static final String RCVTYPE_IS_DISABLED = "IS_DISABLED";

    /**
     * Key shared with ScoutFragment, which reads it from the Bundle that GetResponse returns.
     */
    public static final String SCOUT_MODE = "SCOUT_mode";

    /**
     * params is never read; a value other than the three CMD_SCOUT_ constants falls through the
     * switch and returns an empty string.
     */
    public static String BuildCommand(int command, Bundle params){
        String message = "";

        switch (command){
            case CMD_SCOUT_GET_STATUS:
                message = new NetworkMessage(MESSAGE_TYPE_SCOUT, CMDTYPE_SCOUT_GET_STATUS, null).toMessage();
                break;
            case CMD_SCOUT_ENABLE:
                message = new NetworkMessage(MESSAGE_TYPE_SCOUT, CMDTYPE_SCOUT_ENABLE, null).toMessage();
                break;
            case CMD_SCOUT_DISABLE:
                message = new NetworkMessage(MESSAGE_TYPE_SCOUT, CMDTYPE_SCOUT_DISABLE, null).toMessage();
                break;
        }


        return message;
    }

    /**
     * Returns null for other message types, for command words other than IS_ENABLED and
     * IS_DISABLED, and when NumberFormatException or ArrayIndexOutOfBoundsException is thrown
     * inside the try; the caller must check for null.
     */
    public static Bundle GetResponse(String data){
        Bundle bundle = null;
        try {
            NetworkMessage networkMessage = new NetworkMessage(data);

            Log.d(TAG, data);
            Log.d(TAG, networkMessage.toString());

            if (networkMessage.getMessageType() == MESSAGE_TYPE_SCOUT) {
                String cmdType = networkMessage.getCommandType();

                if (cmdType.equals(RCVTYPE_IS_ENABLED)) {
                    bundle = new Bundle();
                    bundle.putBoolean(SCOUT_MODE, true);
                } else if (cmdType.equals(RCVTYPE_IS_DISABLED)) {
                    bundle = new Bundle();
                    bundle.putBoolean(SCOUT_MODE, false);
                }

            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return bundle;
    }
}
