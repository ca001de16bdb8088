package com.fennolor.xvisor.calibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.fennolor.xvisor.Host;
import com.fennolor.xvisor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import devices.Microphone;
import pcservice.PcService;

@RunWith(RobolectricTestRunner.class)
public class CalibratorActivityTest {
    private PcService mService;
    private ActivityController<CalibratorActivity> mController;

    @After
    public void stopService() {
        mService.stop();
    }

    /** Opens Calibration against speakers FL and FR at the given levels, in a room of ambient dB. */
    private CalibratorActivity open(int fl, int fr, int ambient, boolean micAllowed) throws Exception {
        Host.prepare(true);
        Host.setPaired();
        // Mask 0x3 sets bits 0 and 1, so FL and FR are the only speakers; the level list gives
        // them fl and fr dB and the other nine channels 0.
        mService = Host.startService("xvisor.channel.mask", "0x3", "xvisor.sound.ms", "400", "xvisor.silence.ms", "300",
                "xvisor.speaker.levels", fl + "," + fr + ",0,0,0,0,0,0,0,0,0", "xvisor.ambient.db", String.valueOf(ambient));
        // Must follow startService, because the microphone reads this running service's level and
        // uses 10^(dB/20) as the sample peak, so a 40 dB room gives a peak of 100.
        Microphone.install(mService);
        // Left off when micAllowed is false, so a test can watch the app ask for the permission
        // itself.
        if (micAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        mController = Robolectric.buildActivity(CalibratorActivity.class).setup();
        CalibratorActivity activity = mController.get();
        // The centre speaker icon turning invisible shows the screen has taken in the playback
        // config, whose mask has no FC bit; open() waits up to 3 s for it.
        assertTrue(Host.runUntil(3000, () -> activity.findViewById(R.id.iv_c).getVisibility() == View.INVISIBLE));
        return activity;
    }

    /**
     * True when the view's current text equals the string resource, so a status or label can be
     * checked by id.
     */
    private static boolean says(CalibratorActivity activity, int id, int text) {
        return activity.getString(text).equals(((TextView) activity.findViewById(id)).getText().toString());
    }

    @Test
    public void correctsTheLevelsUntilTheyAgreeAfterLeavingAndComingBack() throws Exception {
        CalibratorActivity activity = open(70, 64, 40, true);
        // Leaving and coming back first checks that the screen gets going again: the button must
        // be enabled with no snackbar showing before the run starts.
        mController.pause();
        Host.run(500);
        mController.resume();
        assertTrue(Host.runUntil(3000, () -> activity.findViewById(R.id.btn_main).isEnabled() && Host.snackbarText(activity) == null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_fr).getVisibility());

        activity.findViewById(R.id.btn_main).performClick();
        assertTrue(says(activity, R.id.tv_instruction, R.string.calibration_noise_detecting));
        // An array so the lambda can record whether the FR wave ever showed during polling, since
        // it may be hidden again by the time success appears.
        boolean[] waved = new boolean[1];
        // FL at 70 dB and FR at 64 dB start 6 dB apart, so success within 25 s needs the app to
        // send gains through RECV_CALIB_ADJ until the two levels agree.
        assertTrue(Host.runUntil(25000, () -> {
            waved[0] |= activity.findViewById(R.id.iv_fr_wave).getVisibility() == View.VISIBLE;
            return says(activity, R.id.tv_status, R.string.calibration_status_success);
        }));
        assertTrue(waved[0]);
    }

    @Test
    public void aNoisyRoomShowsTheNoiseBarAndRetry() throws Exception {
        // The room at 70 dB is loud next to the 80 dB speakers, so the noise check that opens the
        // run must fail.
        CalibratorActivity activity = open(80, 80, 70, true);
        activity.findViewById(R.id.btn_main).performClick();

        assertTrue(Host.runUntil(10000, () -> says(activity, R.id.tv_instruction, R.string.calibration_instruction_failed_too_noisy)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_noisebar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_retry).getVisibility());
    }

    @Test
    public void aSpeakerNeverHeardFailsAfterFiveRounds() throws Exception {
        // FR at 40 dB equals the 40 dB room, so the microphone hears no change while FR's tone
        // plays.
        CalibratorActivity activity = open(70, 40, 40, true);
        activity.findViewById(R.id.btn_main).performClick();

        assertTrue(Host.runUntil(30000, () -> says(activity, R.id.tv_instruction, R.string.calibration_instruction_failed)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_retry).getVisibility());
    }

    @Test
    public void cancelStopsThePcsTonesAndReturnsToIdle() throws Exception {
        CalibratorActivity activity = open(70, 64, 40, true);
        activity.findViewById(R.id.btn_main).performClick();
        // The service's playing flag turns true once it gets PLAY_ALL_CHANNELS.
        assertTrue(Host.runUntil(10000, mService::isPlaying));

        // The second press cancels. The service clears its flag on CALIB_DONE, when its tones end
        // or when a send fails, so the 300 ms wait checks that the cancel reaches it.
        activity.findViewById(R.id.btn_main).performClick();
        assertTrue(says(activity, R.id.btn_main, R.string.start));
        assertTrue(Host.runUntil(300, () -> !mService.isPlaying()));
    }

    @Test
    public void startAsksForTheMicrophoneAndGrantingItStarts() throws Exception {
        CalibratorActivity activity = open(70, 64, 40, false);
        activity.findViewById(R.id.btn_main).performClick();

        // The request is checked before any grant, and the instruction stays idle until the result
        // comes back.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(says(activity, R.id.tv_instruction, R.string.calibration_instruction_idle));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is delivered by hand, using the request code the activity itself used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(says(activity, R.id.tv_instruction, R.string.calibration_noise_detecting));
    }
}
