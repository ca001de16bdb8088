/*
 * Runs a guided speaker calibration screen. Button taps and engine callbacks move a small state
 * machine, and SetState redraws the icon, texts, buttons and noise bar for each state. A
 * CalibrationEngine is built and connected in initCalibrationEngine when the Wi-Fi hook fires, and
 * it is stopped and dropped on pause or Wi-Fi loss. While that engine is null, start and stop
 * requests do nothing. During a test tone, a Handler loop walks mSpeakersList and alternates a
 * sound step and a silence step whose lengths come from the stored CalibratorPlaybackConfig. The
 * first step animates every active speaker together, and later steps animate each speaker on its
 * own.
 */
package com.fennolor.xvisor.calibrator;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.xvisor.NetworkAwareActivity;
import com.fennolor.xvisor.R;
import com.fennolor.xvisor.connectpc.ConnectPCActivity;
import com.fennolor.xvisor.utils.CustomSnackbar;

import java.util.ArrayList;

public class CalibratorActivity extends NetworkAwareActivity {
    private static final String TAG = "ConnectPCActivity";
    /**
     * Preference key for the server address that initCalibrationEngine passes to the engine's
     * Start call. It is public, so other code can refer to the same key.
     */
    public static final String PREF_SERVER_ADDRESS = "pref_server_address";
    /**
     * Request code sent with the microphone permission request. onRequestPermissionsResult only
     * acts on this value.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final int SPEAKER_ANIMATION_DURATION = 500; //in ms
    private static final float SPEAKER_ANIMATION_OFFSET = 5; // in px
    /**
     * Values held in mState and applied by SetState. onCreate first sets mState to -1, which
     * matches none of them.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CALIBRATING = 1;
    private static final int STATE_CALIBRATION_FAILED = 2;
    private static final int STATE_CALIBRATION_SUCCESSFUL = 3;
    private static final int STATE_NOISE_DETECT = 4;
    private static final int STATE_TOO_NOISY = 5;

    /**
     * Channel bit masks. showSpeakers and animateSpeaker test each one with (mask & M) == M, so a
     * mask with several bits set lights several speakers. For example, 0x3 lights FL and FR.
     */
    private static final int MASK_FL = 0x1;
    private static final int MASK_FR = 0x2;
    private static final int MASK_C  = 0x4;
    private static final int MASK_SUB= 0x8;
    private static final int MASK_RL = 0x10;
    private static final int MASK_RR = 0x20;
    private static final int MASK_SL = 0x200;
    private static final int MASK_SR = 0x400;

    private ImageView mIVMain;
    private Button mBtnMain, mBtnRetry;
    private TextView mTVStatus;
    private TextView mTVInstruction;

    //ImageViews for speaker icon and waves
    private ImageView mIVSpeakerFL, mIVSpeakerFR, mIVSpeakerC, mIVSpeakerSUB;
    private ImageView mIVSpeakerRL, mIVSpeakerRR, mIVSpeakerSL, mIVSpeakerSR;
    private ImageView mIVWaveFL, mIVWaveFR, mIVWaveC, mIVWaveSUB;
    private ImageView mIVWaveRL, mIVWaveRR, mIVWaveSL, mIVWaveSR;

    /**
     * updateNoise slides mVNoiseOffset by changing its left margin. mIVNoiseBar is only shown in
     * STATE_TOO_NOISY.
     */
    private ImageView mIVNoiseBar;
    private View mVNoiseOffset, mButtonSpacing;

    private CoordinatorLayout mCoordinatorLayout;
    private Snackbar mSnackbar;

    //Animator sets for active speakers
    private AnimatorSet mAnimatorSetFL, mAnimatorSetFR, mAnimatorSetC, mAnimatorSetSUB;
    private AnimatorSet mAnimatorSetRL, mAnimatorSetRR, mAnimatorSetSL, mAnimatorSetSR;
    //used to animate the speakers
    private CalibratorPlaybackConfig mCalibratorPlaybackConfig;
    /**
     * Null before the first Wi-Fi hook, after onPause and after WifiNotConnected. StartCalibration
     * and StopCalibration skip the engine call while it is null.
     */
    private CalibrationEngine mCalibrationEngine;
    /**
     * The current screen state. It is read by both button handlers and by onDisconnected to decide
     * what a tap or a lost connection does.
     */
    private int mState;
    /**
     * Index into mSpeakersList of the entry the animation loop is on. onTestToneStarted resets it
     * to 0.
     */
    private int mSpeakerIndex;
    /**
     * False means the next loop step plays the wave for the current entry. True means the next
     * step is the silence that clears it and moves to the next entry.
     */
    private boolean mSpeakerMute;
    //A list of speakers to be animated
    private ArrayList<Integer> mSpeakersList;
    //Speaker animation handler and runnable
    private Handler mSpkrAnimHandler;
    private Runnable mSpkrAnimRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //inflate layout
        setContentView(R.layout.activity_calibration);
        mCoordinatorLayout = findViewById(R.id.cly_main);
        mSnackbar = null;
        mCalibrationEngine = null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //enable back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // new Handler() binds to the looper of the thread running onCreate, the main thread, so
        // the posted runnable may touch views directly.
        mSpkrAnimHandler = new Handler();
        // A single runnable instance is reused, so removeCallbacks with this same object can
        // cancel a pending loop step.
        mSpkrAnimRunnable = new Runnable() {
            @Override
            public void run() {
                animateSpeakers();
            }
        };
        mSpeakersList = new ArrayList<Integer>();

        mIVMain = findViewById(R.id.iv_icon);
        mTVStatus = findViewById(R.id.tv_status);
        mTVInstruction = findViewById(R.id.tv_instruction);
        mIVNoiseBar = findViewById(R.id.iv_noisebar);
        mVNoiseOffset = findViewById(R.id.v_noiseoffset);

        //find views for speakers
        mIVSpeakerFL  = findViewById(R.id.iv_fl);
        mIVSpeakerC   = findViewById(R.id.iv_c);
        mIVSpeakerSUB = findViewById(R.id.iv_sub);
        mIVSpeakerFR  = findViewById(R.id.iv_fr);
        mIVSpeakerRL  = findViewById(R.id.iv_rl);
        mIVSpeakerRR  = findViewById(R.id.iv_rr);
        mIVSpeakerSL  = findViewById(R.id.iv_sl);
        mIVSpeakerSR  = findViewById(R.id.iv_sr);
        // The wave views must be found before initSpeakerAnimations runs, because each animator is
        // bound to its view when it is built.
        mIVWaveFL = findViewById(R.id.iv_fl_wave);
        mIVWaveC   = findViewById(R.id.iv_c_wave);
        mIVWaveSUB = findViewById(R.id.iv_sub_wave);
        mIVWaveFR  = findViewById(R.id.iv_fr_wave);
        mIVWaveRL  = findViewById(R.id.iv_rl_wave);
        mIVWaveRR  = findViewById(R.id.iv_rr_wave);
        mIVWaveSL  = findViewById(R.id.iv_sl_wave);
        mIVWaveSR  = findViewById(R.id.iv_sr_wave);

        //init speaker animations
        initSpeakerAnimations();

        mButtonSpacing = findViewById(R.id.button_spacing);
        mBtnMain = findViewById(R.id.btn_main);
        // What the main button does depends on mState. The same button reads Start, Cancel or
        // Proceed depending on what SetState last set.
        mBtnMain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (mState) {
                    case STATE_IDLE:
                        //check permissions
                        int permission = ActivityCompat.checkSelfPermission(CalibratorActivity.this, Manifest.permission.RECORD_AUDIO);
                        // When permission is already granted, calibration starts at once.
                        // Otherwise the start is deferred to onRequestPermissionsResult, and the
                        // state stays IDLE until the user answers.
                        if (permission == PackageManager.PERMISSION_GRANTED)
                        {
                            // We have permission, so continue
                            // Access to the microphone has been granted
                            SetState(STATE_CALIBRATING);
                            StartCalibration();

                        } else {
                            // We do not have permission to access microphone
                            // Make a call to request permission
                            ActivityCompat.requestPermissions(CalibratorActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    REQUEST_PERMISSION);
                        }
                        break;
                    // Falls through, so Cancel during calibration and Cancel during noise
                    // detection both reset the screen and stop the engine.
                    case STATE_CALIBRATING:
                        //user pressed Cancel / End
                    case STATE_NOISE_DETECT:
                        SetState(STATE_IDLE);
                        StopCalibration();
                        break;
                    // Same handling as the calibrating and noise cases, written as a separate
                    // branch.
                    case STATE_TOO_NOISY:
                        SetState(STATE_IDLE);
                        StopCalibration();
                        break;
                    case STATE_CALIBRATION_SUCCESSFUL:
                        //user pressed Proceed
                        onBackPressed();
                        break;
                    // A failed run only resets the screen here; the engine is not told to stop.
                    case STATE_CALIBRATION_FAILED:
                        //user pressed cancel
                        SetState(STATE_IDLE);
                        break;
                    default:
                        break;
                }
            }
        });
        mBtnRetry = findViewById(R.id.btn_retry);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The retry button is visible only in FAILED and TOO_NOISY, as set by SetState.
                // From TOO_NOISY the engine is stopped before it is started again; from FAILED it
                // is started directly.
                if (mState == STATE_TOO_NOISY) {
                    StopCalibration();
                }
                SetState(STATE_CALIBRATING);
                StartCalibration();
            }
        });

        // Setting -1 first makes sure SetState's change guard lets the IDLE branch run, so the
        // initial UI gets drawn.
        mState = -1;
        SetState(STATE_IDLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The engine is stopped and dropped, so that initCalibrationEngine builds and connects a
        // new one on resume.
        if (mCalibrationEngine != null) {
            mCalibrationEngine.Stop();
            mCalibrationEngine = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // The results array can be empty when the permission dialog is interrupted, so its
                // length is checked before element 0 is read. On denial nothing happens, and the
                // screen stays IDLE.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    SetState(STATE_CALIBRATING);
                    StartCalibration();
                }
                break;
            default:
                break;
        }
    }

    /**
     * When no engine exists yet (no Wi-Fi hook or after a pause), this is a no-op, even though
     * callers have already switched the UI to CALIBRATING.
     */
    private void StartCalibration() {
        if (mCalibrationEngine != null) {
            mCalibrationEngine.StartCalibrate();
        }
    }

    private void StopCalibration() {
        if (mCalibrationEngine != null) {
            mCalibrationEngine.StopCalibrate();
        }
    }

    /**
     * The guard makes a repeat call with the current state a no-op, so the views are only
     * rewritten on a real change.
     */
    private void SetState(int state) {
        if (mState != state) {
            mState = state;

            // Each branch sets the same group of views (icon, status, instruction, main button
            // text and background, retry, spacing, noise bar), so nothing from the previous state
            // is left behind. Retry and its spacing appear only in FAILED and TOO_NOISY.
            switch (mState) {
                case STATE_IDLE:
                    //set main icon
                    mIVMain.setImageResource(R.drawable.ic_pc);
                    //state what's going on
                    mTVStatus.setText("");
                    //show instructions
                    mTVInstruction.setText(getString(R.string.calibration_instruction_idle));
                    //show call to action button
                    mBtnMain.setText(getText(R.string.start));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_red));
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);
                    mIVNoiseBar.setVisibility(View.INVISIBLE);
                    break;
                case STATE_CALIBRATING:
                    //set main icon
                    mIVMain.setImageResource(R.drawable.ic_pc);
                    //state what's going on
                    mTVStatus.setText(getText(R.string.calibration_status_calibrating));
                    //show instructions
                    mTVInstruction.setText(getString(R.string.calibration_instruction_calibrating));
                    //show call to action button
                    mBtnMain.setText(getText(R.string.cancel));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_gray));
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);
                    mIVNoiseBar.setVisibility(View.INVISIBLE);
                    break;
                case STATE_CALIBRATION_FAILED:
                    //set main icon
                    mIVMain.setImageResource(R.drawable.ic_pc);
                    //state what's going on
                    mTVStatus.setText("");
                    //show instructions
                    mTVInstruction.setText(getString(R.string.calibration_instruction_failed));
                    //show call to action button
                    mBtnMain.setText(getText(R.string.cancel));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_gray));
                    mBtnRetry.setVisibility(View.VISIBLE);
                    mButtonSpacing.setVisibility(View.VISIBLE);
                    mIVNoiseBar.setVisibility(View.INVISIBLE);
                    break;
                case STATE_CALIBRATION_SUCCESSFUL:
                    //set main icon
                    mIVMain.setImageResource(R.drawable.ic_calibration_successful);
                    //state what's going on
                    mTVStatus.setText(getText(R.string.calibration_status_success));
                    //show instructions
                    mTVInstruction.setText(getString(R.string.calibration_instruction_success));
                    //show call to action button
                    mBtnMain.setText(getText(R.string.proceed));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_red));
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);
                    mIVNoiseBar.setVisibility(View.INVISIBLE);
                    break;
                case STATE_NOISE_DETECT:
                    //set main icon
                    mIVMain.setImageResource(R.drawable.ic_pc);
                    //state what's going on
                    mTVStatus.setText(getText(R.string.calibration_status_calibrating));
                    //show instructions
                    mTVInstruction.setText(getString(R.string.calibration_noise_detecting));
                    //show call to action button
                    mBtnMain.setText(getText(R.string.cancel));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_gray));
                    mBtnRetry.setVisibility(View.GONE);
                    mButtonSpacing.setVisibility(View.GONE);
                    mIVNoiseBar.setVisibility(View.INVISIBLE);
                    break;
                case STATE_TOO_NOISY:
                    //set main icon
                    mIVMain.setImageResource(R.drawable.ic_pc);
                    //state what's going on
                    mTVStatus.setText("");
                    //show instructions
                    mTVInstruction.setText(getString(R.string.calibration_instruction_failed_too_noisy));
                    //show call to action button
                    mBtnMain.setText(getText(R.string.cancel));
                    mBtnMain.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_button_gray));
                    mBtnRetry.setVisibility(View.VISIBLE);
                    mButtonSpacing.setVisibility(View.VISIBLE);
                    mIVNoiseBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps a noise level to a negative left margin for the offset view. Levels up to 40 dB give 0,
     * and each dB above that moves it by barWidth/40. For example, with noisedB 60 and a bar width
     * of 200, noise = 20 and offset = -100.
     */
    private void updateNoise(int noisedB) {
        int barWidth = mIVNoiseBar.getWidth();
        int dBRange = 40;// 40 dB
        int dBOffset = 40; // noise below this level is shown as zero

        // max() clamps the bottom end, so 30 dB gives noise 0. There is no upper clamp, so levels
        // above 80 dB give an offset larger than the bar width.
        int noise = Math.max(dBOffset, noisedB) - dBOffset;
        // Evaluated left to right in int arithmetic: (20 * -1) * 200 = -4000, then / 40 = -100.
        // Multiplying before dividing keeps precision.
        int offset = noise * -1 * barWidth / dBRange;
        Log.d(TAG, "noise " + noise + " width " + barWidth + " offset " + offset);
        // The cast requires mVNoiseOffset's parent to be a RelativeLayout; with any other parent
        // it throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVNoiseOffset.getLayoutParams();
        layoutParams.setMargins(offset, 0, 0, 0);
        mVNoiseOffset.setLayoutParams(layoutParams);
    }

    /**
     * Builds one AnimatorSet per speaker wave. Each animator moves its wave view from its current
     * translation to the given offset over 500 ms and repeats without end, until clearWaves
     * cancels it. The signs point each wave in its own direction.
     */
    private void initSpeakerAnimations() {
        // Math.toRadians(45) is about 0.785, so the diagonal waves move about 3.9 px on each axis.
        // FL moves right and down.
        ObjectAnimator animatorFL_X = ObjectAnimator.ofPropertyValuesHolder(mIVWaveFL,
                PropertyValuesHolder.ofFloat("translationX", SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorFL_X.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorFL_X.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator animatorFL_Y = ObjectAnimator.ofPropertyValuesHolder(mIVWaveFL,
                PropertyValuesHolder.ofFloat("translationY", SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorFL_Y.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorFL_Y.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetFL = new AnimatorSet();
        mAnimatorSetFL.play(animatorFL_X).with(animatorFL_Y);

        // FR uses a negative X, so it moves left and down, mirroring FL.
        ObjectAnimator animatorFR_X = ObjectAnimator.ofPropertyValuesHolder(mIVWaveFR,
                PropertyValuesHolder.ofFloat("translationX", -1 * SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorFR_X.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorFR_X.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator animatorFR_Y = ObjectAnimator.ofPropertyValuesHolder(mIVWaveFR,
                PropertyValuesHolder.ofFloat("translationY", SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorFR_Y.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorFR_Y.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetFR = new AnimatorSet();
        mAnimatorSetFR.play(animatorFR_X).with(animatorFR_Y);

        // C and SUB move straight down by the full SPEAKER_ANIMATION_OFFSET of 5 px.
        ObjectAnimator animatorC = ObjectAnimator.ofPropertyValuesHolder(mIVWaveC,
                PropertyValuesHolder.ofFloat("translationY", SPEAKER_ANIMATION_OFFSET));
        animatorC.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorC.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetC = new AnimatorSet();
        mAnimatorSetC.play(animatorC);

        ObjectAnimator animatorSUB = ObjectAnimator.ofPropertyValuesHolder(mIVWaveSUB,
                PropertyValuesHolder.ofFloat("translationY", SPEAKER_ANIMATION_OFFSET));
        animatorSUB.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorSUB.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetSUB = new AnimatorSet();
        mAnimatorSetSUB.play(animatorSUB);

        // RL moves right and up, and RR below moves left and up, the rear counterparts of FL and
        // FR.
        ObjectAnimator animatorRL_X = ObjectAnimator.ofPropertyValuesHolder(mIVWaveRL,
                PropertyValuesHolder.ofFloat("translationX", SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorRL_X.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorRL_X.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator animatorRL_Y = ObjectAnimator.ofPropertyValuesHolder(mIVWaveRL,
                PropertyValuesHolder.ofFloat("translationY", -1 * SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorRL_Y.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorRL_Y.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetRL = new AnimatorSet();
        mAnimatorSetRL.play(animatorRL_X).with(animatorRL_Y);

        ObjectAnimator animatorRR_X = ObjectAnimator.ofPropertyValuesHolder(mIVWaveRR,
                PropertyValuesHolder.ofFloat("translationX", -1 * SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorRR_X.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorRR_X.setRepeatCount(ObjectAnimator.INFINITE);


        ObjectAnimator animatorRR_Y = ObjectAnimator.ofPropertyValuesHolder(mIVWaveRR,
                PropertyValuesHolder.ofFloat("translationY", -1 * SPEAKER_ANIMATION_OFFSET * (float)Math.toRadians(45)));
        animatorRR_Y.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorRR_Y.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetRR = new AnimatorSet();
        mAnimatorSetRR.play(animatorRR_X).with(animatorRR_Y);

        // SL moves right and SR moves left, horizontally only, by the full 5 px.
        ObjectAnimator animatorSL = ObjectAnimator.ofPropertyValuesHolder(mIVWaveSL,
                PropertyValuesHolder.ofFloat("translationX", SPEAKER_ANIMATION_OFFSET));
        animatorSL.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorSL.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetSL = new AnimatorSet();
        mAnimatorSetSL.play(animatorSL);

        ObjectAnimator animatorSR = ObjectAnimator.ofPropertyValuesHolder(mIVWaveSR,
                PropertyValuesHolder.ofFloat("translationX", -1 * SPEAKER_ANIMATION_OFFSET));
        animatorSR.setDuration(SPEAKER_ANIMATION_DURATION);
        animatorSR.setRepeatCount(ObjectAnimator.INFINITE);

        mAnimatorSetSR = new AnimatorSet();
        mAnimatorSetSR.play(animatorSR);
    }

    /**
     * Because of the null check, repeated Wi-Fi hooks reuse an existing engine instead of creating
     * a second one.
     */
    private void initCalibrationEngine() {
        if (mCalibrationEngine == null) {
            //load PREF_SERVER_ADDRESS from preference
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // When the preference was never written, an empty string is passed to the engine's
            // Start.
            String server_address = prefs.getString(PREF_SERVER_ADDRESS, "");

            // The listener is registered before Start is called, so callbacks fired during
            // connection reach it. Unlike onDisconnected, onConnectionFailed does not store its
            // snackbar in mSnackbar, so WifiConnected will not dismiss that one.
            mCalibrationEngine = new CalibrationEngine();
            mCalibrationEngine.SetCalibrationListener(new CalibrationEngine.CalibrationListener() {
                //disconnection errors
                @Override
                public void onConnectionFailed() {
                    // Show permanent SnackBar with "connect PC" option
                    CustomSnackbar.make(mCoordinatorLayout, R.string.err_not_connected, Snackbar.LENGTH_INDEFINITE,
                            ContextCompat.getColor(CalibratorActivity.this, R.color.colorSnackbarBg),
                            ContextCompat.getColor(CalibratorActivity.this, R.color.colorSnackbarText),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(CalibratorActivity.this, ConnectPCActivity.class));
                                }
                            }).show();
                }

                @Override
                public void onDisconnected() {
                    // Show permanent SnackBar with "connect PC" option, kept so that WifiConnected
                    // dismisses it on resume
                    mSnackbar = CustomSnackbar.make(mCoordinatorLayout, R.string.err_not_connected, Snackbar.LENGTH_INDEFINITE,
                            ContextCompat.getColor(CalibratorActivity.this, R.color.colorSnackbarBg),
                            ContextCompat.getColor(CalibratorActivity.this, R.color.colorSnackbarText),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(CalibratorActivity.this, ConnectPCActivity.class));
                                }
                            });
                    // This snackbar stays up (LENGTH_INDEFINITE) until WifiConnected dismisses it
                    // through mSnackbar.
                    mSnackbar.show();
                    //Cancel animations
                    mSpkrAnimHandler.removeCallbacks(mSpkrAnimRunnable);
                    clearWaves();
                    //disable buttons
                    mBtnMain.setEnabled(false);
                    // Both buttons stay disabled until a later onStarted enables them again.
                    mBtnRetry.setEnabled(false);
                    //reset state
                    switch (mState) {
                        // Mirrors the main button's cancel handling. SUCCESSFUL and IDLE are left
                        // unchanged.
                        case STATE_CALIBRATING:
                        case STATE_NOISE_DETECT:
                            SetState(STATE_IDLE);
                            StopCalibration();
                            break;
                        case STATE_TOO_NOISY:
                            SetState(STATE_IDLE);
                            StopCalibration();
                            break;
                        case STATE_CALIBRATION_FAILED:
                            SetState(STATE_IDLE);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onStarted(CalibratorPlaybackConfig calibratorPlaybackConfig) {
                    // The config is stored here because onSpeakerChanged updates it and
                    // animateSpeakers reads step durations from it. Enabling both buttons undoes
                    // the disabling done by onDisconnected and WifiNotConnected.
                    Log.d(TAG, "StartCalibrate onStarted");
                    //store the playback config
                    mCalibratorPlaybackConfig = calibratorPlaybackConfig;

                    //show the active speakers
                    showSpeakers(calibratorPlaybackConfig.getChannelMask());

                    //enable buttons as calibration is ready
                    mBtnMain.setEnabled(true);
                    mBtnRetry.setEnabled(true);
                }

                @Override
                public void onNoiseCheckStarted() {
                    // Switches the instruction text to noise detection while the main button keeps
                    // acting as Cancel.
                    SetState(STATE_NOISE_DETECT);
                }

                @Override
                public void onNoiceCheckCompleted() {
                    // Returns to the calibrating screen. Because SetState has a change guard, this
                    // only redraws when coming from another state.
                    SetState(STATE_CALIBRATING);
                }

                @Override
                public void onNoiseFeedback(int noisedB) {
                    Log.d(TAG, "onNoiseFeedback " + noisedB);
                    // Called once per level report, so the bar moves live while the engine
                    // measures noise.
                    updateNoise(noisedB);
                }

                @Override
                public void onTestToneStarted() {
                    Log.d(TAG, "StartCalibrate onTestToneStarted");
                    //start sound animation
                    mSpeakerIndex = 0;
                    // Together with the index reset above, this starts the loop on a sound step
                    // for entry 0, the whole channel mask.
                    mSpeakerMute = false;
                    animateSpeakers();
                }

                @Override
                public void onTestToneCompleted() {
                    //stop animation
                    mSpkrAnimHandler.removeCallbacks(mSpkrAnimRunnable);
                    // Removing the pending runnable stops the loop mid-sequence, and clearWaves
                    // hides whatever wave was showing.
                    clearWaves();
                }

                @Override
                public void onCompleted() {
                    Log.d(TAG, "StartCalibrate onCompleted");
                    SetState(STATE_CALIBRATION_SUCCESSFUL);
                }

                @Override
                public void onError(int error) {
                    Log.d(TAG, "StartCalibrate onError");
                    // Any other code leaves the state unchanged.
                    switch (error) {
                        case CalibrationEngine.ERROR_TOO_NOISY:
                            SetState(STATE_TOO_NOISY);
                            break;
                        case CalibrationEngine.ERROR_TIMEOUT:
                            SetState(STATE_CALIBRATION_FAILED);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onCancelled() {
                    // Cancellation is only logged; the screen state is left as it is.
                    Log.d(TAG, "StartCalibrate onCancelled");
                }

                @Override
                public void onSpeakerChanged(int channelMask) {
                    // Relies on onStarted having already stored mCalibratorPlaybackConfig.
                    // Rebuilding the list through showSpeakers also clears any running waves.
                    Log.d(TAG, "StartCalibrate onSpeakerChanged");
                    //store the playback config
                    mCalibratorPlaybackConfig.setChannelMask(channelMask);

                    //show the active speakers
                    showSpeakers(channelMask);
                }
            });
            //Make the connection to the server
            mCalibrationEngine.Start(server_address);
        }
    }

    /**
     * Rebuilds mSpeakersList as the whole mask followed by one entry per set bit, in FL, FR, C,
     * SUB, RL, RR, SL, SR order. It shows only those speaker icons. For example, mask 0x205 gives
     * [0x205, FL, C, SL].
     */
    private void showSpeakers(int channelMask) {
        Log.d(TAG, "showSpeakers " + channelMask);
        //clear list
        mSpeakersList.clear();
        //initialize list with all active speakers first
        mSpeakersList.add(channelMask);
        //turn off all speakers icons
        clearSpeakers();
        //stop all waves
        clearWaves();
        //turn on available speakers icons
        if ((channelMask & MASK_FL) == MASK_FL) {
            // The order of these checks fixes the order in which animateSpeakers plays the single
            // speakers.
            mIVSpeakerFL.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_FL);
        }
        if ((channelMask & MASK_FR) == MASK_FR) {
            mIVSpeakerFR.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_FR);
        }
        if ((channelMask & MASK_C) == MASK_C) {
            mIVSpeakerC.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_C);
        }
        if ((channelMask & MASK_SUB) == MASK_SUB) {
            mIVSpeakerSUB.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_SUB);
        }
        if ((channelMask & MASK_RL) == MASK_RL) {
            mIVSpeakerRL.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_RL);
        }
        if ((channelMask & MASK_RR) == MASK_RR) {
            mIVSpeakerRR.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_RR);
        }
        if ((channelMask & MASK_SL) == MASK_SL) {
            mIVSpeakerSL.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_SL);
        }
        if ((channelMask & MASK_SR) == MASK_SR) {
            mIVSpeakerSR.setVisibility(View.VISIBLE);
            mSpeakersList.add(MASK_SR);
        }
    }

    /**
     * Each run does one step and reposts itself. For the list [3, 1, 2]: animate FL+FR (sound
     * duration), clear and go to index 1 (silence duration), animate FL, clear, animate FR, clear.
     * At index 3 the loop stops without reposting.
     */
    private void animateSpeakers() {
        if (mSpeakerIndex < mSpeakersList.size()) {
            if (!mSpeakerMute) {
                //animate the current speaker and auto advance the mSpeakerIndex when mute timeout happens
                animateSpeaker(mSpeakersList.get(mSpeakerIndex));
            } else {
                //mute the speaker
                clearWaves();
                //point to next speaker
                mSpeakerIndex++;
            }
            //schedule the next sound / silence step
            long timeInterval;
            // The delay is chosen from the flag before it is flipped, so a sound step waits the
            // sound duration and a silence step waits the silence duration.
            if (mSpeakerMute) {
                timeInterval = mCalibratorPlaybackConfig.getSilenceDurationInMS();
            } else {
                timeInterval = mCalibratorPlaybackConfig.getSoundDurationInMS();
            }
            mSpeakerMute = !mSpeakerMute;
            // The next step runs on the main thread after the delay, unless onTestToneCompleted or
            // onDisconnected removes it first.
            mSpkrAnimHandler.postDelayed(mSpkrAnimRunnable, timeInterval);
        } else {
            //all speakers done
            clearWaves();
        }

    }

    /**
     * Plays every wave whose bit is set, so the first list entry, the full mask, animates all
     * active speakers at once.
     */
    private void animateSpeaker(int speaker) {
        //clear previous wave first
        clearWaves();
        if ((speaker & MASK_FL) == MASK_FL) {
            mIVWaveFL.setVisibility(View.VISIBLE);
            mAnimatorSetFL.start();
        }
        if ((speaker & MASK_FR) == MASK_FR) {
            mIVWaveFR.setVisibility(View.VISIBLE);
            mAnimatorSetFR.start();
        }
        if ((speaker & MASK_C) == MASK_C) {
            mIVWaveC.setVisibility(View.VISIBLE);
            mAnimatorSetC.start();
        }
        if ((speaker & MASK_SUB) == MASK_SUB) {
            mIVWaveSUB.setVisibility(View.VISIBLE);
            mAnimatorSetSUB.start();
        }
        if ((speaker & MASK_RL) == MASK_RL) {
            mIVWaveRL.setVisibility(View.VISIBLE);
            mAnimatorSetRL.start();
        }
        if ((speaker & MASK_RR) == MASK_RR) {
            mIVWaveRR.setVisibility(View.VISIBLE);
            mAnimatorSetRR.start();
        }
        if ((speaker & MASK_SL) == MASK_SL) {
            mIVWaveSL.setVisibility(View.VISIBLE);
            mAnimatorSetSL.start();
        }
        if ((speaker & MASK_SR) == MASK_SR) {
            mIVWaveSR.setVisibility(View.VISIBLE);
            mAnimatorSetSR.start();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each icon's space in the layout, so visible speakers do not
     * shift position.
     */
    private void clearSpeakers() {
        mIVSpeakerFL.setVisibility(View.INVISIBLE);
        mIVSpeakerFR.setVisibility(View.INVISIBLE);
        mIVSpeakerC.setVisibility(View.INVISIBLE);
        mIVSpeakerSUB.setVisibility(View.INVISIBLE);
        mIVSpeakerRL.setVisibility(View.INVISIBLE);
        mIVSpeakerRR.setVisibility(View.INVISIBLE);
        mIVSpeakerSL.setVisibility(View.INVISIBLE);
        mIVSpeakerSR.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels every set before hiding its view, so no repeating animator keeps running on a hidden
     * wave.
     */
    private void clearWaves() {
        mAnimatorSetFL.cancel();
        mAnimatorSetFR.cancel();
        mAnimatorSetC.cancel();
        mAnimatorSetSUB.cancel();
        mAnimatorSetRL.cancel();
        mAnimatorSetRR.cancel();
        mAnimatorSetSL.cancel();
        mAnimatorSetSR.cancel();
        mIVWaveFL.setVisibility(View.INVISIBLE);
        mIVWaveFR.setVisibility(View.INVISIBLE);
        mIVWaveC.setVisibility(View.INVISIBLE);
        mIVWaveSUB.setVisibility(View.INVISIBLE);
        mIVWaveRL.setVisibility(View.INVISIBLE);
        mIVWaveRR.setVisibility(View.INVISIBLE);
        mIVWaveSL.setVisibility(View.INVISIBLE);
        mIVWaveSR.setVisibility(View.INVISIBLE);
    }

    /* NetworkAwareActivity callbacks */
    @Override
    protected void WifiConnected() {
        //remove any displayed snackbar
        if (mSnackbar != null) {
            // Dismisses whichever snackbar was last stored, whether from Wi-Fi loss or a
            // disconnect, and nulls the field so a later call finds none. After this,
            // initCalibrationEngine builds and connects the engine if none exists.
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        //initialize calibration engine
        initCalibrationEngine();
    }

    /**
     * On Wi-Fi loss, the engine is stopped and dropped, the screen returns to IDLE with both
     * buttons disabled, and a permanent snackbar offers the Wi-Fi settings screen.
     */
    @Override
    protected void WifiNotConnected() {
        //disable calibration engine
        if (mCalibrationEngine != null) {
            mCalibrationEngine.Stop();
            mCalibrationEngine = null;
        }
        //set state to idle and disable calibration buttons
        SetState(STATE_IDLE);
        // The buttons stay disabled until a new engine reports onStarted.
        mBtnMain.setEnabled(false);
        mBtnRetry.setEnabled(false);
        // Show permanent SnackBar with "Go to Settings" option
        mSnackbar = CustomSnackbar.make(mCoordinatorLayout, R.string.err_wifi_disabled, Snackbar.LENGTH_INDEFINITE,
                ContextCompat.getColor(this, R.color.colorSnackbarBg),
                ContextCompat.getColor(this, R.color.colorSnackbarText),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        // Stored in mSnackbar so the next WifiConnected call can dismiss it.
        mSnackbar.show();
    }
}
