/*
 * Checks the text wire format shared with the PC. NetworkMessage builds and parses
 * "type:command:payload<EOF>" strings, and StreamUtils.StreamToString turns one read of a stream
 * into text. The tests pin down how parsing treats a missing payload, several messages in one
 * read, text with no end marker and a non-numeric type.
 */
package com.fennolor.androidplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fennolor.androidplatform.network.NetworkMessage;
import com.fennolor.androidplatform.utils.StreamUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WireFormatTest {

    @Test
    public void aBuiltMessageParsesBack() {
        String wire = new NetworkMessage(4, "PC_NAME", "Desk").toMessage();
        assertEquals("4:PC_NAME:Desk<EOF>", wire);
        NetworkMessage msg = new NetworkMessage(wire);
        assertEquals(4, msg.getMessageType());
        assertEquals("PC_NAME", msg.getCommandType());
        assertEquals("Desk", msg.getPayload());
        // A message built with a null payload must parse back to a null payload, not to an empty
        // string.
        assertNull(new NetworkMessage(new NetworkMessage(3, "GET_STATUS", null).toMessage()).getPayload());
    }

    @Test
    public void severalMessagesInOneReadYieldTheLastComplete() {
        // When one read holds two complete messages, the later one wins; the second case shows
        // that a trailing piece with no <EOF> after it is ignored.
        NetworkMessage msg = new NetworkMessage("1:a<EOF>3:IS_ENABLED<EOF>");
        assertEquals(3, msg.getMessageType());
        assertEquals("IS_ENABLED", msg.getCommandType());
        msg = new NetworkMessage("3:IS_ENABLED<EOF>1:SONIC_LOC");
        assertEquals(3, msg.getMessageType());
        assertEquals("IS_ENABLED", msg.getCommandType());
    }

    @Test
    public void textWithoutTheEndMarkerIsNoMessage() {
        // With no <EOF> nothing is parsed: the type reads 0 and the command stays null.
        NetworkMessage msg = new NetworkMessage("3:IS_ENABLED");
        assertEquals(0, msg.getMessageType());
        assertNull(msg.getCommandType());
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumericTypeIsRejected() {
        // The type field goes through integer parsing, so a letter there throws instead of
        // yielding a message.
        new NetworkMessage("x:IS_ENABLED<EOF>");
    }

    @Test
    public void streamToStringReadsOnceAndDropsAFullBuffer() throws IOException {
        // One read only: short text comes back whole, exactly 1024 bytes come back as an empty
        // string, and an empty stream gives an empty string.
        assertEquals("3:IS_ENABLED<EOF>", StreamUtils.StreamToString(stream("3:IS_ENABLED<EOF>")));
        assertEquals("", StreamUtils.StreamToString(stream(new String(new char[1024]).replace('\0', 'a'))));
        assertEquals("", StreamUtils.StreamToString(stream("")));
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
