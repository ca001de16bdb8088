/*
 * Feeds reply strings in the wire format to each screen's message manager and checks the Bundle it
 * returns; it also builds one calibration command. Each GetResponse is expected to return null for
 * a wrong message type, an unexpected command or a malformed payload. The points helper wraps a
 * payload as a type 1 SONIC_LOCATIONS reply.
 */
package com.fennolor.xvisor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.fennolor.xvisor.calibrator.CalibratorAdjustment;
import com.fennolor.xvisor.calibrator.CalibratorMessageManager;
import com.fennolor.xvisor.calibrator.CalibratorPlaybackConfig;
import com.fennolor.xvisor.connectpc.ConnectPCMessageManager;
import com.fennolor.xvisor.scout.ScoutMessageManager;
import com.fennolor.xvisor.xvisor.SoundPoint;
import com.fennolor.xvisor.xvisor.xVisorMessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageManagersTest {

    private static ArrayList<SoundPoint> points(String payload) {
        // Returns null when the manager rejects the reply, and otherwise returns the list stored
        // under XVISOR_SONIC_LOCATIONS.
        Bundle bundle = xVisorMessageManager.GetResponse("1:SONIC_LOCATIONS:" + payload + "<EOF>");
        return bundle == null ? null : bundle.getParcelableArrayList(xVisorMessageManager.XVISOR_SONIC_LOCATIONS);
    }

    @Test
    public void soundLocationsGivePointsSkipShortSegmentsAndABadNumberVoidsAll() {
        // Points are split by ^ and values by ;. 0.5;0.1;-0.25;1 gives (0.5, 0.1, -0.25), and its
        // fourth value is not part of the point. 1;2 has too few values and is skipped. -1;0;1;0.3
        // gives (-1, 0, 1).
        assertEquals(Arrays.asList(new SoundPoint(0.5f, 0.1f, -0.25f), new SoundPoint(-1f, 0f, 1f)),
                points("0.5;0.1;-0.25;1^1;2^-1;0;1;0.3"));
        // An empty payload is a valid reply with no points, not null.
        assertTrue(points("").isEmpty());
        // One bad value rejects the whole reply even though the second segment is well formed, and
        // an empty field counts as bad.
        assertNull(points("0.5;x;0;1^1;0;0;1"));
        assertNull(points("0.5;;0;1"));
        // Other commands and other message types are not location replies.
        assertNull(xVisorMessageManager.GetResponse("1:STOP_SENDING<EOF>"));
        assertNull(xVisorMessageManager.GetResponse("3:SONIC_LOCATIONS:1;0;0;1<EOF>"));
    }

    @Test
    public void connectPcAndScoutTakeOnlyTheirOwnReplies() {
        // The PC name reply must be type 4; a type 3 message, or the request's own command name,
        // is refused.
        Bundle name = ConnectPCMessageManager.GetResponse("4:PC_NAME:Desk<EOF>");
        assertEquals(ConnectPCMessageManager.CMD_GET_PC_NAME, name.getInt(ConnectPCMessageManager.PC_COMMAND));
        assertEquals("Desk", name.getString(ConnectPCMessageManager.PC_NAME));
        assertNull(ConnectPCMessageManager.GetResponse("3:PC_NAME:Desk<EOF>"));
        assertNull(ConnectPCMessageManager.GetResponse("4:GET_PC_NAME<EOF>"));

        // Scout replies are type 3, and IS_ENABLED and IS_DISABLED map to true and false.
        assertTrue(ScoutMessageManager.GetResponse("3:IS_ENABLED<EOF>").getBoolean(ScoutMessageManager.SCOUT_MODE));
        assertFalse(ScoutMessageManager.GetResponse("3:IS_DISABLED<EOF>").getBoolean(ScoutMessageManager.SCOUT_MODE));
        assertNull(ScoutMessageManager.GetResponse("4:IS_ENABLED<EOF>"));
        assertNull(ScoutMessageManager.GetResponse("3:ENABLE<EOF>"));
        // A non-numeric type gives null here, whereas constructing a NetworkMessage from the same
        // text throws NumberFormatException.
        assertNull(ScoutMessageManager.GetResponse("x:IS_ENABLED<EOF>"));
    }

    @Test
    public void calibrationTakesAFourteenValueConfigAndSendsAdjustmentTriples() {
        // A playback config has exactly fourteen comma-separated integers; with thirteen, or with
        // one that is not a number, the reply is rejected.
        Bundle config = CalibratorMessageManager.GetResponse("2:PLAYBACK_CONFIG:1803,1000,500,0,0,2,0,0,0,0,0,0,-1,0<EOF>");
        CalibratorPlaybackConfig playback = config.getParcelable(CalibratorMessageManager.CALIBRATOR_PLAYBACK_CONFIG);
        assertArrayEquals(new int[]{0, 1, 3, 8, 9, 10}, playback.getCurrentSpeakers());
        assertEquals(2, playback.getRelativeLoudness(CalibratorPlaybackConfig.FC));
        assertEquals(-1, playback.getRelativeLoudness(CalibratorPlaybackConfig.SL));
        assertNull(CalibratorMessageManager.GetResponse("2:PLAYBACK_CONFIG:3,1000,500,0,0,0,0,0,0,0,0,0,0<EOF>"));
        assertNull(CalibratorMessageManager.GetResponse("2:PLAYBACK_CONFIG:3,1000,x,0,0,0,0,0,0,0,0,0,0,0<EOF>"));
        assertNull(CalibratorMessageManager.GetResponse("3:ADJUSTED<EOF>"));

        Bundle adjust = new Bundle();
        adjust.putParcelableArrayList(CalibratorMessageManager.CALIBRATOR_ADJUSTMENTS, new ArrayList<>(Arrays.asList(
                new CalibratorAdjustment(0, 0, 5f), new CalibratorAdjustment(1, 0, -2f))));
        // Each CalibratorAdjustment becomes one comma-separated triple, in list order, with floats
        // in Java's default form, so 5f prints as 5.0.
        assertEquals("2:RECV_CALIB_ADJ:0,0,5.0,1,0,-2.0<EOF>",
                CalibratorMessageManager.BuildCommand(CalibratorMessageManager.CMD_ADJUST, adjust));
        // With no adjustments list, no command is built at all: the result is an empty string, not
        // a header without values.
        assertEquals("", CalibratorMessageManager.BuildCommand(CalibratorMessageManager.CMD_ADJUST, new Bundle()));
    }
}
