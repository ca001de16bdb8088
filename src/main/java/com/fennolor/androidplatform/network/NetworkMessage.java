package com.fennolor.androidplatform.network;

/**
 * This object implements the data that can be sent between the PC and Android app.
 */
public class NetworkMessage {

    private static final String TAG = "NetworkMessage";

    // This character separates the data within each message, i.e.
    // types of messages, commands and their data, if any.
    private static final char DELIMITER = ':';

    // Use this string at the end of a message to complete that message.
    private static final String MSG_END = "<EOF>";

    private int MessageType;
    private String CommandType;
    private String Payload;

    /**
     * Constructor.
     * @param messageType Indicates what type of message this is.
     * @param commandType The type of command for this message to carry.
     * @param payload The data to be attached to this command.
     */
    public NetworkMessage(int messageType, String commandType, String payload) {
        MessageType = messageType;
        CommandType = commandType;
        Payload = payload;
    }

    /**
     * Constructor.
     * @param rcvdMsg The string from which to extract the three data fields.
     * @throws NumberFormatException When the message type is not a number.
     * @throws ArrayIndexOutOfBoundsException Referring to the parts variable.
     */
    public NetworkMessage(String rcvdMsg) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        // split takes a regex, and "<EOF>" has no special characters, so it matches literally. If
        // the marker is absent, parts[0] equals the input and all fields keep their defaults.
        // Input made only of markers splits to an empty array, so parts[0] throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = rcvdMsg.split(MSG_END);
        if (!parts[0].equals(rcvdMsg)) {
            // Only the last complete piece is parsed, so "1:a<EOF>2:b<EOF>" yields type 2 and
            // command "b". Text after the final marker is an unfinished message and is skipped.
            rcvdMsg = parts[rcvdMsg.endsWith(MSG_END) ? parts.length - 1 : parts.length - 2];
            // The -1 limit keeps trailing empty segments, so "3:c:" gives payload "" rather than
            // null.
            String[] segments = rcvdMsg.split(String.valueOf(DELIMITER), -1);
            if(segments.length >= 2) {
                // This throws NumberFormatException if the first segment is not an integer.
                this.MessageType = Integer.valueOf(segments[0]);
                this.CommandType = segments[1];
                this.Payload = null;
            }
            if(segments.length >= 3) {
                // Only the third segment is kept, so "1:c:a:b" gives payload "a".
                this.Payload = segments[2];
            }
        }
    }

    /**
     * Returns the type of this message: what type of message this is
     * @return Returns the type of this message
     */
    public int getMessageType() {
        return MessageType;
    }

    /**
     * Returns the type of the command being sent: command for what to execute.
     * @return Returns the type of the command being sent
     */
    public String getCommandType() {
        return CommandType;
    }

    /**
     * Returns the data attached to this message.
     * @return Returns the data attached to this message; returns NULL if no data was attached.
     */
    public String getPayload() {
        return Payload;
    }

    /**
     * Returns the string representation of this object.
     * @return Returns the string representation of this object.
     */
    public String toMessage() {
        StringBuilder msg = new StringBuilder();
        msg.append(MessageType);
        msg.append(DELIMITER);
        msg.append(CommandType);
        // A null payload omits the delimiter, giving "1:cmd<EOF>", which parses back to a null
        // payload.
        if(Payload != null) {
            msg.append(DELIMITER);
            msg.append(Payload);
        }
        msg.append(MSG_END);
        return msg.toString();
    }

    @Override
    public String toString() {
        return "NetworkMessage{" +
                "MessageType=" + MessageType +
                ", CommandType='" + CommandType + '\'' +
                ", Payload='" + Payload + '\'' +
                '}';
    }
}
