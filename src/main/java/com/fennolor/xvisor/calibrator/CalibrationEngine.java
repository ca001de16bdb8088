/*
 * Runs a speaker calibration against a remote player over a network connection, using the
 * microphone to measure test tones. After connecting it fetches the player's playback
 * configuration. StartCalibrate then samples ambient noise; if that is quiet enough, it asks the
 * player to play all channels while polling the recorder every millisecond to log where tones
 * start and end. When the player reports the tones done, the logged levels are filtered, compared
 * per channel against the configured relative loudness, and sent back as adjustments. Each
 * ADJUSTED reply starts another round until levels fall within tolerance, the rounds run out, or
 * the run is cancelled.
 */
package com.fennolor.xvisor.calibrator;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fennolor.xvisor.utils.CustomMediaRecorder;
import com.fennolor.xvisor.utils.NetworkCommunicator;

import java.util.ArrayList;
import java.util.Calendar;

public class CalibrationEngine {
    private static final String TAG = "CalibrationEngine";

    /* Handler Frames */
    private static final int FRAME_DATA = 0;
    /**
     * Frame type records whether the last logged sample started a tone (data) or ended one
     * (silence), so the loudness stage alternates between looking for an onset and looking for an
     * end.
     */
    private static final int FRAME_SILENCE = 1;

    /* Stage */
    private static final int STAGE_AMBIENT = 0;
    /**
     * Stages chosen in processRecording: measure ambient noise, track tones, or just report live
     * levels when the room is too loud.
     */
    private static final int STAGE_LOUDNESS = 1;
    private static final int STAGE_NOISE_DISPLAY = 2;

    /**
     * Intervals are Handler delays in milliseconds: one ambient sample per second (five are
     * needed), a 1 ms poll while tones play, and 200 ms level updates in the too-noisy display.
     */
    private static final int NOISE_DETECTION_INTERVAL = 1000;
    private static final int NOISE_DETECTION_COUNT = 5;
    private static final int SIGNAL_DETECTION_INTERVAL = 1;
    private static final int NOISE_DISPLAY_INTERVAL = 200;
    /**
     * Margin in dB over ambient noise: a sample must exceed ambient plus this to count as a tone,
     * and a tone ends at or below ambient plus half of it.
     */
    private static final int SIGNAL_OVER_NOISE = 10;

    /**
     * An average ambient level above this stops calibration as too noisy. A channel whose loudness
     * delta exceeds 1 in magnitude, or whose latency exceeds 2, makes the whole adjustment list be
     * sent.
     */
    private static final int AMBIENT_NOISE_TOLERANCE = 65;
    private static final int ACCEPTABLE_LOUDNESS_CHANGE = 1;
    private static final int ACCEPTABLE_LATENCY_CHANGE = 2;

    /**
     * Milliseconds a tone sample must be apart from both neighbouring logged entries to be kept;
     * closer ones are treated as spikes.
     */
    private static final int SPIKE_TOLERANCE = 100;

    public static final int ERROR_TOO_NOISY = 1;
    public static final int ERROR_TIMEOUT = 2;

    private Handler mHandler;
    private Runnable mRunnable;
    private CustomMediaRecorder mCustomMediaRecorder;
    private int mAmbientNoise;
    /**
     * Delay before the next poll. startRecorder reads it when posting the first poll, so each
     * stage must set it before the recorder starts.
     */
    private int mInterval;
    /**
     * mCount is how many ambient samples are wanted; mDataCounter counts those collected so far.
     */
    private int mCount;
    /**
     * Stays -1 until StartCalibrate sets the ambient stage.
     */
    private int mCurrentStage = -1;
    private int mFrameType;
    /**
     * The raw list holds every onset and end logged in a round. The other list first holds ambient
     * samples, then the filtered tone levels, one per channel.
     */
    private ArrayList<AudioData> mRawAudioDataArrayList;
    private ArrayList<AudioData> mAudioDataArrayList;
    private CalibrationListener mCalibrationListener = null;
    private NetworkCommunicator mNetworkCommunicator;
    private CalibratorPlaybackConfig mCalibratorPlaybackConfig;
    private String mIPAddress;
    private int mNumChannel;
    /**
     * Measurement rounds left. It is set to 5 after the noise check and decremented each time a
     * round's tones finish.
     */
    private int mTimeout;
    /**
     * Set by StopCalibrate and checked at the start of every round.
     */
    private boolean mCancel;
    private int mDataCounter;

    public interface CalibrationListener {
        void onStarted(CalibratorPlaybackConfig calibratorPlaybackConfig);
        void onTestToneStarted();
        void onTestToneCompleted();
        void onDisconnected();
        void onError(int code);
        void onCompleted();
        void onSpeakerChanged(int channelMask);
        void onNoiseFeedback(int level);
        void onNoiseCheckStarted();
        void onNoiceCheckCompleted();
        void onConnectionFailed();
        void onCancelled();
    }

    public void SetCalibrationListener(CalibrationListener calibrationListener) {
        mCalibrationListener = calibrationListener;
    }

    /**
     * Once connected, this asks for the playback config straight away. Replies are decoded by
     * CalibratorMessageManager and dispatched on their command code. StartCalibrate should follow
     * only after onStarted, because the channel count and config used by every round come from
     * that reply.
     */
    public void Start(String IPAddress) {
        mIPAddress = IPAddress;

        mNetworkCommunicator = new NetworkCommunicator();
        mNetworkCommunicator.Start(IPAddress, new NetworkCommunicator.NetworkListener() {
            @Override
            public void onConnectionFailed() {
                Log.d(TAG, "onConnectionFailed");
                if (mCalibrationListener != null) {
                    mCalibrationListener.onConnectionFailed();
                }
            }

            @Override
            public void onConnected() {
                String cmd = CalibratorMessageManager.BuildCommand(CalibratorMessageManager.CMD_GET_PLAYBACK_CONFIG, null);
                mNetworkCommunicator.Send(cmd);
            }

            @Override
            public void onDisconnected() {
                if (mCalibrationListener != null) {
                    mCalibrationListener.onDisconnected();
                }
            }

            @Override
            public void onDataReceived(String data) {
                Bundle bundle = CalibratorMessageManager.GetResponse(data);
                Log.d(TAG, "onDataReceived " + data + " bundle " + bundle);
                if (bundle != null) {
                    int cmd = bundle.getInt(CalibratorMessageManager.CALIBRATOR_COMMAND);
                    switch (cmd) {
                        case CalibratorMessageManager.CMD_GET_PLAYBACK_CONFIG:
                            mCalibratorPlaybackConfig = bundle.getParcelable(CalibratorMessageManager.CALIBRATOR_PLAYBACK_CONFIG);
                            // Channel count is the number of set bits in the mask; for example, a
                            // mask of 0b1011 gives 3 channels.
                            mNumChannel = Integer.bitCount(mCalibratorPlaybackConfig.getChannelMask());
                            if (mCalibrationListener != null) {
                                mCalibrationListener.onStarted(mCalibratorPlaybackConfig);
                            }
                            break;
                        case CalibratorMessageManager.CMD_PLAY_ALL_CHANNELS:
                            if (bundle.getBoolean(CalibratorMessageManager.CALIBRATOR_PLAYBACK_STARTED, false)) {
                                if (mCalibrationListener != null) {
                                    mCalibrationListener.onTestToneStarted();
                                }
                            }
                            else if (bundle.getBoolean(CalibratorMessageManager.CALIBRATOR_PLAYBACK_COMPLETED, false)) {
                                if (mCalibrationListener != null) {
                                    mCalibrationListener.onTestToneCompleted();
                                }
                                // Recording stops before analysis, so no further samples are
                                // logged into this round's raw list.
                                stopRecorder();
                                checkLevelAndLatency();
                            }
                            break;
                        // The player confirmed the adjustments, so another measurement round
                        // starts to verify them.
                        case CalibratorMessageManager.CMD_ADJUST:
                            startCalibrate();
                            break;
                    }
                }
            }
        });
    }

    public void Stop() {
        mNetworkCommunicator.Stop();
    }

    /**
     * Clears any earlier cancellation and begins with the ambient stage. Calling it again during
     * the too-noisy display restarts the noise check, because startRecorder stops the running
     * recorder first.
     */
    public void StartCalibrate() {
        mCancel = false;
        checkAmbientNoise();
    }

    /**
     * Tells the player calibration is done and stops recording. A round still waiting for a reply
     * then ends with onCancelled instead of starting again.
     */
    public void StopCalibrate() {
        mCancel = true;
        String cmd = CalibratorMessageManager.BuildCommand(CalibratorMessageManager.CMD_COMPLETE, null);
        mNetworkCommunicator.Send(cmd);
        stopRecorder();
    }

    /**
     * Starts one measurement round unless the run is cancelled or out of rounds. The frame starts
     * as silence, so the first loud sample is logged as an onset. The recorder is started before
     * the play request is sent, so sampling is already running when the tones begin.
     */
    private void startCalibrate() {
        if (mCancel) {
            if (mCalibrationListener != null) {
                mCalibrationListener.onCancelled();
            }
            return;
        }

        if (mTimeout <= 0) {
            Log.d(TAG, "Timeout!!");
            if (mCalibrationListener != null) {
                mCalibrationListener.onError(ERROR_TIMEOUT);
            }
            return;
        }

        // Reset
        mAudioDataArrayList.clear();
        mRawAudioDataArrayList.clear();
        mDataCounter = 0;
        mCount = 0;

        mFrameType = FRAME_SILENCE;
        startRecorder();

        String cmd = CalibratorMessageManager.BuildCommand(CalibratorMessageManager.CMD_PLAY_ALL_CHANNELS, null);
        mNetworkCommunicator.Send(cmd);
    }

    /**
     * Sets up the ambient stage: five non-zero samples, one per second, collected by
     * processRecording into a fresh list.
     */
    private void checkAmbientNoise() {
        mCurrentStage = STAGE_AMBIENT;
        mInterval = NOISE_DETECTION_INTERVAL;
        mCount = NOISE_DETECTION_COUNT;
        mAudioDataArrayList = new ArrayList<>(mCount);
        mDataCounter = 0;
        startRecorder();
        if (mCalibrationListener != null) {
            mCalibrationListener.onNoiseCheckStarted();
        }
    }

    /**
     * Uses up one round, filters the raw log, and requires exactly one kept level per channel;
     * otherwise the round repeats. For example, with 5 rounds the fifth check leaves 0, and the
     * next startCalibrate reports ERROR_TIMEOUT.
     */
    private void checkLevelAndLatency() {
        mTimeout--;
        cleanSignal();
        if (mAudioDataArrayList.size() != mNumChannel) {
            Log.d(TAG, "!!!!!!Recorded number of signal channel does not match (Exp: " + mNumChannel + " Got: " + mAudioDataArrayList.size() + "), restart!!!!!!");
            startCalibrate();
            return;
        }
        makeAdjustments();
    }

    /**
     * Keeps only loud samples (above ambient plus SIGNAL_OVER_NOISE) whose gaps to both
     * neighbouring raw entries exceed SPIKE_TOLERANCE. The neighbours include end-of-tone entries,
     * so a tone lasting 100 ms or less is dropped. With ambient 40, an onset of 62 at 1000 ms with
     * the next entry at 1400 ms is kept; an onset of 70 at 2000 ms ending at 2050 ms is dropped.
     */
    private void cleanSignal() {
        Log.d(TAG, "cleanSignal " + TextUtils.join("\n", mRawAudioDataArrayList));
        for (int i = 0; i < mRawAudioDataArrayList.size(); i++) {
            AudioData audioData = mRawAudioDataArrayList.get(i);
            AudioData prev = null;
            AudioData next = null;
            int level = audioData.getAmpdB();
            if (level <= mAmbientNoise + SIGNAL_OVER_NOISE) {
                continue;
            }

            if (i > 0) {
                prev = mRawAudioDataArrayList.get(i - 1);
            }
            if (i < mRawAudioDataArrayList.size() - 1) {
                next = mRawAudioDataArrayList.get(i + 1);
            }

            // Keep only signals isolated from their neighbours by more than the spike tolerance
            if (prev == null || audioData.getTimestamp() - prev.getTimestamp() > SPIKE_TOLERANCE) {
                if (next == null || next.getTimestamp() - audioData.getTimestamp() > SPIKE_TOLERANCE) {
                    mAudioDataArrayList.add(audioData);
                }
            }
        }
        // The first kept level is discarded, so for N channels a round passes the count check only
        // when N+1 isolated tones were heard.
        if (mAudioDataArrayList.size() > 0) {
            mAudioDataArrayList.remove(0);
        }
        Log.d(TAG, TextUtils.join("\n", mAudioDataArrayList));
    }

    /**
     * Each channel's delta is the round's average level plus its configured relative loudness
     * minus its measured level, paired in order with getCurrentSpeakers. The average uses integer
     * division: levels 60, 64, 63 give 187/3 = 62, so a channel with relative loudness 0 measured
     * at 64 gets -2. Latency is passed as 0. If any adjustment is out of tolerance, the whole list
     * is sent as CMD_ADJUST; otherwise the run completes.
     */
    private void makeAdjustments() {
        if (mAudioDataArrayList.isEmpty()) {
            return;
        }
        long first = mAudioDataArrayList.get(0).getTimestamp();
        int measuredLoudness = 0;
        for (AudioData audioData : mAudioDataArrayList) {
            measuredLoudness += audioData.getAmpdB();
        }
        measuredLoudness = measuredLoudness / mAudioDataArrayList.size();
        int channelList[] = mCalibratorPlaybackConfig.getCurrentSpeakers();
        ArrayList<CalibratorAdjustment> calibratorAdjustments = new ArrayList<>(mNumChannel);
        for (short i = 0; i < mNumChannel; i++) {
            AudioData audioData = mAudioDataArrayList.get(i);
            int audioDb = audioData.getAmpdB();
            long timestamp = audioData.getTimestamp();
            Log.d(TAG, "Measured: " + audioDb);

            int chan = channelList[i];
            int refLoudness = mCalibratorPlaybackConfig.getRelativeLoudness(chan);
            Log.d(TAG, "chan " + chan + " relLoud " + refLoudness);
            float delta = measuredLoudness + refLoudness - audioDb;
            float latency = 0;
            calibratorAdjustments.add(new CalibratorAdjustment(chan, (int)latency, delta));
        }
        boolean bNeedAdjust = false;
        for (CalibratorAdjustment adjustment : calibratorAdjustments) {
            Log.d(TAG, "Adjustment Level " + adjustment.getLoudness() + " latency " + adjustment.getLatency());
            if (Math.abs(adjustment.getLoudness()) > ACCEPTABLE_LOUDNESS_CHANGE) {
                bNeedAdjust = true;
                break;
            }
            if (Math.abs(adjustment.getLatency()) > ACCEPTABLE_LATENCY_CHANGE) {
                bNeedAdjust = true;
                break;
            }
        }
        if (bNeedAdjust) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(CalibratorMessageManager.CALIBRATOR_ADJUSTMENTS, calibratorAdjustments);
            String cmd = CalibratorMessageManager.BuildCommand(CalibratorMessageManager.CMD_ADJUST, bundle);
            mNetworkCommunicator.Send(cmd);
        } else {
            Log.d(TAG, "No adjustment needed");
            if (mCalibrationListener != null) {
                mCalibrationListener.onCompleted();
            }
        }
    }

    /**
     * Creates a fresh recorder and a Handler on the calling thread's looper, then schedules the
     * first poll after mInterval. Each stage reposts the poll while it still needs samples, so
     * polling continues until stopRecorder removes the callback.
     */
    private void startRecorder() {
        // A recorder still running, such as the too-noisy display's, is stopped and released first.
        stopRecorder();
        mCustomMediaRecorder = new CustomMediaRecorder();
        mCustomMediaRecorder.start();
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                processRecording();
            }
        };
        mHandler.postDelayed(mRunnable, mInterval);
    }

    /**
     * Removes any pending poll before releasing the recorder. processRecording also checks for a
     * null recorder, so a poll that still runs does nothing.
     */
    private void stopRecorder() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }
        if (mCustomMediaRecorder != null) {
            mCustomMediaRecorder.stop();
            mCustomMediaRecorder.release();
            mCustomMediaRecorder = null;
        }
    }

    /**
     * Converts a raw amplitude to whole decibels relative to an amplitude of 1; for example, 1000
     * gives 60 and 32767 gives 90. log10(0) is negative infinity, which is why the sampling stages
     * skip zero readings.
     */
    private int convertToDB(double amp) {
        return (int) Math.round(20 * Math.log10(amp));
    }

    /**
     * One poll: reads the recorder's max amplitude, stamps it with the current time in
     * milliseconds, and handles it by stage.
     */
    private void processRecording() {
        if (mCustomMediaRecorder != null) {
            long now = Calendar.getInstance().getTimeInMillis();
            int amp = mCustomMediaRecorder.getMaxAmplitude();
            int ampdB = convertToDB(amp);

            switch (mCurrentStage) {
                case STAGE_AMBIENT:
                    if (mDataCounter < mCount) {
                        if (amp != 0) {
                            mAudioDataArrayList.add(new AudioData(now, ampdB));
                            mDataCounter++;
                        }
                        mHandler.postDelayed(mRunnable, mInterval);
                    } else {
                        // Averages the five samples and rounds; for example, 42, 44, 43, 45, 41
                        // sum to 215 and give 43.
                        int sumLoudness = 0;
                        for (AudioData audioData : mAudioDataArrayList) {
                            int db = audioData.getAmpdB();
                            Log.d(TAG, "amp: " + db);
                            sumLoudness += db;
                        }
                        double avgLoudness = (double) sumLoudness / mDataCounter;
                        mAmbientNoise = (int)Math.round(avgLoudness);
                        Log.d(TAG, "Ambient Noise " + mAmbientNoise);
                        // Too loud: recording keeps running and switches to reporting live levels
                        // every 200 ms until StartCalibrate or StopCalibrate replaces or stops the
                        // recorder.
                        if (mAmbientNoise > AMBIENT_NOISE_TOLERANCE) {
                            // Display message
                            if (mCalibrationListener != null) {
                                mCalibrationListener.onError(ERROR_TOO_NOISY);
                            }
                            mCurrentStage = STAGE_NOISE_DISPLAY;
                            mInterval = NOISE_DISPLAY_INTERVAL;
                            mHandler.postDelayed(mRunnable, mInterval);
                        } else {
                            // Quiet enough: the ambient recorder is released, the tone stage is
                            // set up with a 1 ms poll and five rounds, and the first round begins.
                            stopRecorder();
                            if (mCalibrationListener != null) {
                                mCalibrationListener.onNoiceCheckCompleted();
                            }
                            mCurrentStage = STAGE_LOUDNESS;
                            mInterval = SIGNAL_DETECTION_INTERVAL;
                            mAudioDataArrayList = new ArrayList<>();
                            mRawAudioDataArrayList = new ArrayList<>();
                            mTimeout = 5;
                            startCalibrate();
                        }
                    }
                    break;
                case STAGE_LOUDNESS:
                    // Works with two thresholds. While in a tone, a sample at or below ambient
                    // plus 5 dB is logged as its end; while silent, a sample above ambient plus 10
                    // dB is logged as an onset. With ambient 40, a tone needs above 50 to start
                    // and 45 or less to end, so levels in between never flip the frame.
                    if (amp != 0) {
                        if (mFrameType == FRAME_DATA) {
                            if (ampdB <= mAmbientNoise + (SIGNAL_OVER_NOISE/2)) {
                                mRawAudioDataArrayList.add(new AudioData(now, ampdB));
                                mFrameType = FRAME_SILENCE;
                                Log.i(TAG, "Silence " + ampdB + " @ " + now);
                            }
                        } else {
                            if (ampdB > mAmbientNoise + SIGNAL_OVER_NOISE) {
                                mRawAudioDataArrayList.add(new AudioData(now, ampdB));
                                mFrameType = FRAME_DATA;
                                Log.i(TAG, "Data " + ampdB + " @ " + now);
                            }
                        }
                    }
                    mHandler.postDelayed(mRunnable, mInterval);
                    break;
                case STAGE_NOISE_DISPLAY:
                    if (mCalibrationListener != null) {
                        mCalibrationListener.onNoiseFeedback(ampdB);
                    }
                    mHandler.postDelayed(mRunnable, mInterval);
                    break;
            }
        }
    }
}
