/*
 * Translates between the activity's integer command codes and NetworkMessage text for the
 * PC-connect exchange. BuildCommand turns CMD_GET_PC_NAME into a request string. GetResponse turns
 * a PC_NAME reply into a Bundle keyed by PC_COMMAND and PC_NAME, and returns null for any other
 * message type or command.
 */
package com.fennolor.xvisor.connectpc;

import android.os.Bundle;
import android.util.Log;

import com.fennolor.androidplatform.network.NetworkMessage;

public class ConnectPCMessageManager {
    private static final String TAG = "ConnectPCMsgMgr";

    private static final int MESSAGE_TYPE_PCCONNECT = 4;
    private static final String CMDTYPE_GET_PC_NAME = "GET_PC_NAME";
    private static final String RCVTYPE_PC_NAME = "PC_NAME";

    public static final int CMD_GET_PC_NAME = 0x1;    //Used to send to PC
    public static final String PC_NAME = "pc_name";
    public static final String PC_COMMAND = "pc_command";

    public static String BuildCommand(int cmd, Bundle data) {
        // A command code with no case below returns this empty string.
        String command = "";
        NetworkMessage msg;
        switch(cmd) {
            case CMD_GET_PC_NAME:
                msg = new NetworkMessage(MESSAGE_TYPE_PCCONNECT, CMDTYPE_GET_PC_NAME, null);
                command = msg.toMessage();
                break;
        }
        return command;
    }

    public static Bundle GetResponse(String message) {
        NetworkMessage msg;
        Bundle bundle = null;
        try {
            msg = new NetworkMessage(message);
            Log.d(TAG, message);
            Log.d(TAG, msg.toString());
            // A message type other than PC-connect returns null before the command type is
            // checked.
            if(msg.getMessageType() != MESSAGE_TYPE_PCCONNECT)
                return null;
            else {
                if(msg.getCommandType().equals(RCVTYPE_PC_NAME)) {
                    String pcName = msg.getPayload();
                    bundle = new Bundle();
                    // The reply is tagged with the request code CMD_GET_PC_NAME so the caller can
                    // switch on the command it sent.
                    bundle.putInt(PC_COMMAND, CMD_GET_PC_NAME);
                    bundle.putString(PC_NAME, pcName);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
