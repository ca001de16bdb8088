package com.fennolor.xvisor.scout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.fennolor.xvisor.Host;
import com.fennolor.xvisor.MainActivity;
import com.fennolor.xvisor.MainActivityTest;
import com.fennolor.xvisor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pcservice.PcService;

@RunWith(RobolectricTestRunner.class)
public class ScoutFragmentTest {

    @Test
    public void showsThePcsScoutModeAndTogglingSwitchesIt() throws Exception {
        Host.prepare(true);
        Host.setPaired();
        PcService service = Host.startService("xvisor.scout.enabled", "true");
        try {
            MainActivity activity = MainActivityTest.start();
            ToggleButton toggle = activity.findViewById(R.id.tb_scout);

            // Scout starts enabled in the service, so the toggle must turn checked from the status
            // reply within 5 s.
            assertTrue(Host.runUntil(5000, toggle::isChecked));
            assertTrue(toggle.isEnabled());
            // Full opacity of the toggle's parent shows the toggle is not greyed out.
            assertEquals(1f, ((android.view.View) toggle.getParent()).getAlpha(), 0);

            toggle.performClick();
            assertTrue(Host.runUntil(3000, () -> !service.isScoutEnabled()));
            Host.run(500); // The PC's reply, which agrees.
            toggle.performClick();
            assertTrue(Host.runUntil(3000, service::isScoutEnabled));
            Host.run(500);
            // After the PC's IS_ENABLED reply the toggle still reads checked, so the echo does not
            // flip it back.
            assertTrue(toggle.isChecked());
            assertTrue(service.isScoutEnabled());
        } finally {
            service.stop();
        }
    }
}
