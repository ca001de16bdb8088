/*
 * Checks two views apart from the PC link. The first is HotkeyFragment's layout when the fragment
 * is added to a plain FragmentActivity. The second is PulsatingCircle shown and hidden, both as
 * inflated on the main screen and as built in code. No PC service runs, and Wi-Fi is off before
 * the main screen starts.
 */
package com.fennolor.xvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.fennolor.androidplatform.custom_views.PulsatingCircle;
import com.fennolor.xvisor.hotkey.HotkeyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void hotkeyFragmentShowsItsLayoutWhenHosted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HotkeyFragment fragment = new HotkeyFragment();
        // commitNow attaches the fragment and creates its view before the next line runs, so
        // getView is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertEquals(activity.getString(R.string.hotkeys), ((TextView) fragment.getView()).getText().toString());
    }

    @Test
    public void pulsatingCircleFromXmlShowsAndHides() {
        Host.prepare(false);
        MainActivity activity = MainActivityTest.start();
        PulsatingCircle sound = activity.findViewById(R.id.pc_sound);

        // The inflated circle starts hidden.
        assertFalse(sound.IsShown());
        sound.Show(true);
        assertTrue(sound.IsShown());
        sound.Hide();
        assertFalse(sound.IsShown());
        // Hide leaves the view INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, sound.getVisibility());
    }

    @Test
    public void aSinglePulseHidesTheCircleAfterwards() {
        Host.prepare(false);
        MainActivity activity = MainActivityTest.start();
        PulsatingCircle circle = new PulsatingCircle(activity, R.drawable.radar_dot, R.drawable.sound_wave, 200, false, 10);
        ((android.view.ViewGroup) activity.findViewById(R.id.pc_listener).getParent()).addView(circle);

        circle.Show(true);
        assertTrue(circle.IsShown());
        // One real second of looper time, with frames released by the host's clock, lets the
        // single pulse finish; the circle then ends GONE, not INVISIBLE.
        Host.run(1000);
        assertEquals(View.GONE, circle.getVisibility());
    }
}
