package com.fennolor.xvisor.xvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fennolor.androidplatform.custom_views.PulsatingCircle;
import com.fennolor.xvisor.Host;
import com.fennolor.xvisor.MainActivity;
import com.fennolor.xvisor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pcservice.PcService;

@RunWith(RobolectricTestRunner.class)
public class RadarFragmentTest {

    @Test
    public void readingsMoveTheDotLouderNearerTheCentreAndWeakOnesHideIt() throws Exception {
        File readings = File.createTempFile("sound-locations", ".txt");
        readings.deleteOnExit();
        // Five empty lines, then 0.25, an empty line, 0.75, a weak 0.005, and three points in one
        // reading; each point is x;y;z;w and ^ separates points.
        Files.write(readings.toPath(), Arrays.asList("", "", "", "", "", "0.25;0;0;1", "", "0.75;0;0;1", "0.005;0;0;1",
                "0.9;0;0;1^-0.4;0;0;1^0;0;0;0", ""));
        Host.prepare(true);
        Host.setPaired();
        PcService service = Host.startService("xvisor.sound.locations", readings.getPath());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            PulsatingCircle listener = activity.findViewById(R.id.pc_listener);
            PulsatingCircle dot = activity.findViewById(R.id.pc_sound);
            View radar = (View) dot.getParent();

            // Where the dot sits, or NaN while it is hidden, each time that changes.
            List<Float> seen = new ArrayList<>();
            // The condition always returns false, so this samples for the full 3 s, long enough
            // for all 11 lines at 100 ms each.
            Host.runUntil(3000, () -> {
                float x = dot.IsShown() ? dot.getX() : Float.NaN;
                // Float.compare treats NaN as equal to NaN, so a run of hidden samples collapses
                // into one entry.
                if (seen.isEmpty() || Float.compare(seen.get(seen.size() - 1), x) != 0) {
                    seen.add(x);
                }
                return false;
            });

            float radius = Math.min(radar.getWidth(), radar.getHeight()) / 2f;
            // The dot's left edge when centred. The expectations put a 0.25 reading at left + 0.75
            // * radius and a 0.75 reading at left + 0.25 * radius. The 0.005 reading hides the
            // dot, and the three-point line lands where 0.25 did.
            float left = radar.getWidth() / 2f - activity.getResources().getDimensionPixelOffset(R.dimen.sound_wave_size) / 2f;
            assertEquals(Arrays.asList(Float.NaN, left + 0.75f * radius, Float.NaN, left + 0.25f * radius, Float.NaN,
                    left + 0.75f * radius, Float.NaN), round(seen));
            assertTrue(listener.IsShown());
            assertNotNull(listener.findViewById(R.id.iv_wave).getAnimation());
        } finally {
            service.stop();
        }
    }

    /**
     * Rounds positions to whole pixels, and the int from Math.round widens back to float; NaN
     * passes through, and boxed Float equality matches NaN with NaN.
     */
    private static List<Float> round(List<Float> values) {
        List<Float> rounded = new ArrayList<>();
        for (float value : values) {
            rounded.add(Float.isNaN(value) ? value : Math.round(value));
        }
        return rounded;
    }
}
