package com.fennolor.xvisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import pcservice.PcService;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The Android host's side of a run in Robolectric: the Wi-Fi state, and the main looper kept in
 * step with real time while the app's background tasks and sockets work.
 */
public final class Host {
    private static final long STEP_MS = 10;

    private Host() {
    }

    /** Starts the PC service stand-in with the given settings as key, value pairs; it is named Test PC. */
    public static PcService startService(String... settings) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("xvisor.pc.name", "Test PC");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        PcService service = new PcService(properties);
        service.start();
        return service;
    }

    /** Stores a pairing with the stand-in on this machine, as Connect PC does. */
    public static void setPaired() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server_address", "127.0.0.1")
                .putBoolean("pref_connected_before", true)
                .apply();
    }

    /**
     * Prepares the host before an activity starts: frames are drawn only as the clock moves
     * (endless animations would otherwise keep the looper busy for ever), and the active network
     * is a connected Wi-Fi one, or none at all.
     */
    public static void prepare(boolean connected) {
        ShadowChoreographer.setPaused(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Turns Wi-Fi on or off under the running activity, which hears of it at once. */
    public static void switchWifi(Activity activity, boolean connected) {
        prepare(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in step with real time until done holds or millis pass. */
    public static boolean runUntil(long millis, BooleanSupplier done) {
        long end = now() + millis;
        while (!done.getAsBoolean()) {
            if (now() > end) {
                return false;
            }
            run(STEP_MS);
        }
        return true;
    }

    /** Runs the main looper for millis, moving the host's clock as far as real time moves. */
    public static void run(long millis) {
        long last = now();
        long end = last + millis;
        while (last < end) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = now();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Real time: the host shadows System.currentTimeMillis with its own clock. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /** The text of the snackbar on the activity's screen, or null when none shows. */
    public static String snackbarText(Activity activity) {
        TextView tv = activity.findViewById(R.id.snackbar_text);
        return tv == null ? null : tv.getText().toString();
    }

    /** The class, or else the action, of the activity that the activity started last. */
    public static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }
}
