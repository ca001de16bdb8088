package com.fennolor.xvisor.connectpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fennolor.xvisor.Host;
import com.fennolor.xvisor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pcservice.PcService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ConnectPCActivityTest {

    private static ConnectPCActivity open(Intent intent) {
        ConnectPCActivity activity = Robolectric.buildActivity(ConnectPCActivity.class, intent).setup().get();
        Host.run(100);
        return activity;
    }

    /**
     * Buttons extend TextView, so this also reads btn_main's label.
     */
    private static String text(ConnectPCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startFindsThePcAndSavesThePairing() throws Exception {
        Host.prepare(true);
        PcService service = Host.startService();
        try {
            ConnectPCActivity activity = open(null);
            activity.findViewById(R.id.btn_main).performClick();
            // Checked right after the click, before Host runs, so the connecting status must show
            // at once.
            assertEquals(activity.getString(R.string.status_connecting), text(activity, R.id.tv_status));

            assertTrue(Host.runUntil(15000, () -> text(activity, R.id.tv_status)
                    .equals(activity.getString(R.string.status_connection_success))));
            // The name in the instruction comes from the service's PC_NAME reply.
            assertEquals(activity.getString(R.string.instruction_connection_success, "Test PC"), text(activity, R.id.tv_instruction));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            assertEquals("127.0.0.1", pref.getString(ConnectPCActivity.PREF_SERVER_ADDRESS, null));
            assertTrue(pref.getBoolean(ConnectPCActivity.PREF_CONNECTED_BEFORE, false));
        } finally {
            service.stop();
        }
    }

    @Test
    public void aPcThatClosesBeforeSendingItsNameFailsAndIsNotSaved() throws Exception {
        Host.prepare(true);
        // A bare server socket stands in for the PC: it takes the connection but never answers
        // GET_PC_NAME.
        try (ServerSocket pc = new ServerSocket(); DatagramSocket beacon = new DatagramSocket()) {
            // Reuse lets it bind SERVER_PORT even while a socket an earlier test closed still
            // holds the port.
            pc.setReuseAddress(true);
            pc.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PcService.SERVER_PORT));
            ConnectPCActivity activity = open(null);
            activity.findViewById(R.id.btn_main).performClick();
            byte[] text = PcService.BEACON.getBytes(StandardCharsets.UTF_8);
            // One beacon, sent by hand after the click, points the app at this machine.
            beacon.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), PcService.BEACON_PORT));
            // Accepting on another thread keeps the test thread free to run Host, and closing at
            // once ends the stream before any name arrives.
            new Thread(() -> {
                try {
                    pc.accept().close();
                } catch (IOException ignored) {
                }
            }).start();

            assertTrue(Host.runUntil(5000, () -> text(activity, R.id.tv_status)
                    .equals(activity.getString(R.string.status_connection_failed))));
            // Null means nothing was written, unlike the empty string that a disconnect leaves.
            assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(ConnectPCActivity.PREF_SERVER_ADDRESS, null));
        }
    }

    @Test
    public void noBeaconFailsWithTheInstructionsAndRetry() {
        Host.prepare(true);
        ConnectPCActivity activity = open(null);
        activity.findViewById(R.id.btn_main).performClick();

        // No service runs, so no beacon ever comes and the search must give up within 15 s.
        assertTrue(Host.runUntil(15000, () -> text(activity, R.id.tv_status)
                .equals(activity.getString(R.string.status_connection_failed))));
        RecyclerView instructions = activity.findViewById(R.id.rv_errormsg);
        assertEquals(View.VISIBLE, instructions.getVisibility());
        // The error list holds three entries.
        assertEquals(3, instructions.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_retry).getVisibility());
    }

    @Test
    public void backWhileSearchingReturnsToIdle() {
        Host.prepare(true);
        ConnectPCActivity activity = open(null);
        activity.findViewById(R.id.btn_main).performClick();

        // Back during the search cancels it instead of closing the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.start), text(activity, R.id.btn_main));
    }

    @Test
    public void openedWithANameShowsItAndDisconnectClearsTheAddress() {
        Host.prepare(true);
        Host.setPaired();
        // No service runs here, so the connected state and the name come only from the recorded
        // pairing and the XTRA_PCNAME extra.
        ConnectPCActivity activity = open(new Intent().putExtra(ConnectPCActivity.XTRA_PCNAME, "Desk"));
        assertEquals(activity.getString(R.string.status_connected), text(activity, R.id.tv_status));
        assertEquals(activity.getString(R.string.instruction_connection_success, "Desk"), text(activity, R.id.tv_instruction));

        activity.findViewById(R.id.btn_main).performClick();
        // Disconnecting writes an empty address rather than removing the key; otherwise the null
        // default would come back.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString(ConnectPCActivity.PREF_SERVER_ADDRESS, null));
        assertEquals(activity.getString(R.string.start), text(activity, R.id.btn_main));
    }

    @Test
    public void wifiOffDisablesStartAndSaysSo() {
        // Wi-Fi is off in this host, so start must be disabled as soon as the screen opens.
        Host.prepare(false);
        ConnectPCActivity activity = open(null);

        assertFalse(activity.findViewById(R.id.btn_main).isEnabled());
        assertEquals(activity.getString(R.string.err_wifi_disabled), Host.snackbarText(activity));
    }
}
