/*
 * Starts AboutActivity on its own and checks three things: the version line, that the privacy line
 * carries exactly one link with the expected address, and that the toolbar's up arrow finishes the
 * screen.
 */
package com.fennolor.xvisor.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.fennolor.xvisor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionLinksThePrivacyLineAndGoesUp() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        TextView privacy = activity.findViewById(R.id.tv_privacy);
        // getSpans over the whole text finds every URLSpan, so the count also rules out any extra
        // links.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://vendor.example/home/privacy", links[0].getURL());

        // Up arrives as the android.R.id.home menu item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
