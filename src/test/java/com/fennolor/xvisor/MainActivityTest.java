/*
 * Starts MainActivity under Robolectric and checks its first screen. It covers which snackbar
 * appears for an unpaired phone or with Wi-Fi off, where tapping that snackbar leads, that each
 * drawer item starts its screen, and how Back treats an open drawer. Other tests use the start
 * helper too; every caller sets Wi-Fi with Host.prepare first, because the activity reads the
 * Wi-Fi state as it resumes.
 */
package com.fennolor.xvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.fennolor.xvisor.about.AboutActivity;
import com.fennolor.xvisor.calibrator.CalibratorActivity;
import com.fennolor.xvisor.connectpc.ConnectPCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static MainActivity start() {
        // setup takes the activity through create, start and resume, and the following second of
        // real-time looper work lets the app's background work and snackbar settle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(1000);
        return activity;
    }

    @Test
    public void neverPairedShowsFirstLaunchWhoseTapOpensConnectPC() {
        // Nothing in this test stores a pairing, so the app treats this as a first launch.
        Host.prepare(true);
        MainActivity activity = start();

        assertNotNull(activity.findViewById(R.id.pc_listener));
        assertNotNull(activity.findViewById(R.id.tb_scout));
        assertNotNull(activity.findViewById(R.id.nav_view));
        assertEquals(activity.getString(R.string.err_first_launch), Host.snackbarText(activity));

        activity.findViewById(R.id.snackbar_text).performClick();
        assertEquals(ConnectPCActivity.class.getName(), Host.nextStarted(activity));
    }

    @Test
    public void wifiOffShowsWifiDisabledWhoseTapOpensWifiSettings() {
        // With no active network, the activity's first Wi-Fi report is "not connected".
        Host.prepare(false);
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.err_wifi_disabled), Host.snackbarText(activity));
        activity.findViewById(R.id.snackbar_text).performClick();
        // The Wi-Fi settings intent has no component, so nextStarted returns its action instead of
        // a class name.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Host.nextStarted(activity));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        Host.prepare(true);
        MainActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.nav_view);

        // items and screens are parallel arrays; nextStarted takes each started intent off the
        // queue, so each check sees only the screen that the item just opened.
        int[] items = {R.id.nav_connect, R.id.nav_calibration, R.id.nav_about};
        Class<?>[] screens = {ConnectPCActivity.class, CalibratorActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), Host.nextStarted(activity));
        }
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        Host.prepare(true);
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once; Back must then close it instead
        // of finishing the activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Closing is animated, which the host does not draw; closed at once here.
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed, Back falls through to the default and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
