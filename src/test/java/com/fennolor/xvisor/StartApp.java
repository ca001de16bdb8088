/*
 * Runs the whole app as an interactive program instead of a pass or fail check: main runs the
 * single test through JUnit. The test thread alone works on mStack, whose top controller is the
 * screen on show. A daemon thread only fills mInput. Each pass of the loop runs the looper for a
 * second, applies queued commands, follows a start or a finish, and redraws the screenshot, in
 * that order.
 */
package com.fennolor.xvisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedQueue;

import devices.Microphone;
import pcservice.PcService;

/**
 * The app's start: the PC service stand-in (stubs/pcservice) starts on this machine with its
 * settings from the system properties, the phone's microphone stand-in (stubs/devices) hears its
 * speakers, then the Android host (Robolectric) launches MainActivity
 * from the manifest's launcher entry with Wi-Fi connected, keeps the main looper running in step with real time for
 * start.seconds, launches each activity the app starts, and saves the screen to target/screen.png
 * every second. Lines typed on standard input act as the user: a view's id name taps it (a
 * drawer item's id opens it), "back" presses Back, "up" the toolbar's up arrow, "allow" grants a
 * requested permission, "show" prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Pushed by launch and popped only while more than one entry remains, so after the first
     * launch it is never empty and front can peek without a null check.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /**
     * The reader thread adds lines and the test thread polls them, hence a concurrent queue; typed
     * lines wait here until the current one-second pass ends.
     */
    private final ConcurrentLinkedQueue<String> mInput = new ConcurrentLinkedQueue<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The service settings come from the system properties, so -D options on the command line
        // reach it, as start.seconds does below.
        PcService service = new PcService(System.getProperties());
        service.start();
        Microphone.install(service);
        Host.prepare(true);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launcher);
        // Reading standard input blocks, so it runs off the test thread, which has to keep the
        // looper moving. As a daemon, the thread does not keep the JVM alive, and a read error
        // just ends input.
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    mInput.add(line.trim());
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("xVisor is running; type a view's id name to tap it, or back, up, allow, show.");

        // start.seconds defaults to 600, so the app runs for ten minutes unless told otherwise.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 600);
        while (System.currentTimeMillis() < end) {
            Host.run(1000);
            for (String command; (command = mInput.poll()) != null; ) {
                act(command);
            }
            follow();
            screenshot();
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!mStack.isEmpty()) {
            // The covered screen is paused and stopped before the new one is set up, as Android
            // does when a screen is covered.
            mStack.peek().pause().stop();
        }
        mStack.push(Robolectric.buildActivity(type, intent).setup());
        System.out.println("Screen: " + type.getSimpleName());
    }

    private Activity front() {
        return mStack.peek().get();
    }

    /** Launches what the front activity started, and goes back to the previous one when it finishes. */
    private void follow() throws ClassNotFoundException {
        Activity front = front();
        // getNextStartedActivity removes the intent it returns, so each start is handled once, and
        // at most one transition happens per pass.
        Intent next = shadowOf(front).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
        } else if (next != null) {
            // An intent with only an action, such as the Wi-Fi settings screen, belongs to the
            // host and is only reported.
            System.out.println("The host would open " + next.getAction());
        } else if (front.isFinishing() && mStack.size() > 1) {
            mStack.pop().pause().stop().destroy();
            // The screen below returns through restart and resume, matching the pause and stop it
            // got when it was covered.
            mStack.peek().restart().resume();
            System.out.println("Screen: " + front().getClass().getSimpleName());
        }
    }

    private void act(String command) {
        Activity front = front();
        // These four words are checked before id names, so a view whose id is named like one of
        // them cannot be tapped by name.
        switch (command) {
            case "back":
                front.onBackPressed();
                return;
            case "up":
                shadowOf(front).clickMenuItem(android.R.id.home);
                return;
            case "allow":
                String[] asked = shadowOf(front).getLastRequestedPermission().requestedPermissions;
                // The permissions are granted in the host first, so any check made inside
                // onRequestPermissionsResult sees them as granted.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                front.onRequestPermissionsResult(shadowOf(front).getLastRequestedPermission().requestCode,
                        asked, new int[]{PackageManager.PERMISSION_GRANTED});
                return;
            case "show":
                show(front.getWindow().getDecorView());
                return;
        }
        int id = front.getResources().getIdentifier(command, "id", front.getPackageName());
        View view = id == 0 ? null : front.findViewById(id);
        NavigationView nav = front.findViewById(R.id.nav_view);
        // A view found by id is tapped; failing that, the id is tried as a drawer menu item.
        if (view != null) {
            view.performClick();
        } else if (nav != null && id != 0 && nav.getMenu().findItem(id) != null) {
            nav.getMenu().performIdentifierAction(id, 0);
        } else {
            System.out.println("Nothing to tap named " + command);
        }
    }

    private void show(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("  " + name + (view.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void screenshot() throws Exception {
        View root = front().getWindow().getDecorView();
        if (root.getWidth() == 0) {
            return; // Not laid out yet.
        }
        // The whole window is drawn at its laid-out size; real pixels come from the native
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
