package com.fennolor.xvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;

import com.fennolor.xvisor.connectpc.ConnectPCActivity;
import com.fennolor.xvisor.xvisor.xVisorMessageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pcservice.PcService;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {
    private PcService mService;

    @Before
    public void pair() {
        // Wi-Fi has to be set before the activity starts, because its first Wi-Fi report comes
        // when it resumes; the pairing points it at 127.0.0.1.
        Host.prepare(true);
        Host.setPaired();
    }

    @After
    public void stopService() {
        // Runs after a failing test too, so the service never outlives its test.
        if (mService != null) {
            mService.stop();
        }
    }

    /** Starts the main screen and waits until the scout panel says it is connected. */
    static MainActivity startConnected() {
        MainActivity activity = MainActivityTest.start();
        assertTrue(Host.runUntil(5000, () -> activity.findViewById(R.id.tb_scout).isEnabled()));
        return activity;
    }

    private static boolean showsNotConnected(MainActivity activity) {
        return activity.getString(R.string.err_not_connected).equals(Host.snackbarText(activity));
    }

    @Test
    public void connectsAndLearnsThePcNameForConnectPC() throws Exception {
        mService = Host.startService();
        MainActivity activity = startConnected();
        Host.run(1000);

        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_connect, 0);
        assertEquals("Test PC", shadowOf(activity).getNextStartedActivity().getStringExtra(ConnectPCActivity.XTRA_PCNAME));
    }

    @Test
    public void noDataForTenTicksStopsAndSaysNotConnectedAlsoAfterAReconnect() throws Exception {
        mService = Host.startService();
        MainActivity activity = startConnected();
        // Wi-Fi drops and comes back before the first connection's next tick.
        Host.switchWifi(activity, false);
        Host.switchWifi(activity, true);
        assertTrue(Host.runUntil(5000, () -> activity.findViewById(R.id.tb_scout).isEnabled()));
        // After the reconnect the PC is told to stop sending, so no data arrives from here on.
        activity.Send(xVisorMessageManager.BuildCommand(xVisorMessageManager.CMD_XVISOR_STOP_SEND, null));

        // The not-connected message must stay away for 8 seconds of silence but appear within the
        // following 6, which bounds the timeout to between about 8 and 14 seconds after the
        // reconnect.
        Host.run(8000);
        assertFalse(showsNotConnected(activity));
        assertTrue(Host.runUntil(6000, () -> showsNotConnected(activity)));
        assertFalse(activity.findViewById(R.id.tb_scout).isEnabled());
        // Tapping the message leads to Connect PC.
        activity.findViewById(R.id.snackbar_text).performClick();
        assertEquals(ConnectPCActivity.class.getName(), Host.nextStarted(activity));
    }

    @Test
    public void aRefusedConnectionSaysNotConnectedAndLeavesScoutDimmed() {
        MainActivity activity = MainActivityTest.start();

        // No service is started here, so connecting to the paired address fails.
        assertTrue(Host.runUntil(3000, () -> showsNotConnected(activity)));
        assertFalse(activity.findViewById(R.id.tb_scout).isEnabled());
        // Besides being disabled, the scout toggle's parent is dimmed to half opacity.
        assertEquals(0.5f, ((android.view.View) activity.findViewById(R.id.tb_scout).getParent()).getAlpha(), 0);
    }

    @Test
    public void thePcGoingAwaySaysNotConnected() throws Exception {
        mService = Host.startService();
        MainActivity activity = startConnected();
        // Stopping the service while connected must be noticed within 3 seconds, sooner than the
        // silence timeout checked above can fire.
        mService.stop();

        assertTrue(Host.runUntil(3000, () -> showsNotConnected(activity)));
    }
}
