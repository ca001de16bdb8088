/*
 * Turns sound-location messages into the position of a dot on a radar layout. Scanning starts only
 * after both the layout size is known and the connection is up, whichever of the two arrives
 * second. onDataReceived then throttles messages, averages the sound sources in each one, and
 * hands the result to putSound. putSound keeps a sliding history of up to ten points, restarting
 * it when the direction jumps, and places the dot so that louder averaged sound sits nearer the
 * center. Losing the connection passes a fresh point to putSound and calls Show(false) on the
 * listener circle.
 */
package com.fennolor.xvisor.xvisor;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.fennolor.androidplatform.custom_views.PulsatingCircle;
import com.fennolor.xvisor.MainActivity;
import com.fennolor.xvisor.R;
import com.fennolor.xvisor.utils.NetworkCommunicatorFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows the located sound source as a dot on a radar view.
 */
public class RadarFragment extends NetworkCommunicatorFragment {
    private static final String TAG = "RadarFragment";

    /**
     * Pixel center of the radar layout, set in the layout callback; putSound uses it as the origin
     * for the dot.
     */
    private Point mCenter;
    private SoundPoint mLastSoundPoint;
    private SoundPoint mLastAvgSoundPoint;
    /**
     * Together with mHasConnected, this decides when startScanning runs: the layout callback and
     * onConnected each check the other flag.
     */
    private boolean mHasLayouted;
    private boolean mHasConnected;
    private long mDataTimeStamp; // Data time stamp - reject if incoming interval is too fast
    private PulsatingCircle mPCListener;
    private RelativeLayout mRadarLayout;
    PulsatingCircle mSoundDot;

    /**
     * Half the smaller side of the layout, so the radar circle fits both ways; it is the largest
     * offset the dot can get from the center.
     */
    private float mDrawableRadius;

    /**
     * Compared with the x-z length of a point; anything shorter hides the dot and wipes the
     * history.
     */
    private static final float SIGNAL_THRESHOLD = 0.015f;

    /**
     * Sliding window of recent points, in arrival order, whose mean gives the dot position.
     */
    private ArrayList<SoundPoint> mAverageSoundPointList;
    private static final int AVG_SOUND_COUNT = 10;
    private static final int SOUND_MOVEMENT_DURATION = 400;
    private static final int ACCEPTABLE_SCALE_DOWN_COUNT = 50;

    /**
     * Starts at 1.0 in startScanning and only grows, so the Max used in putSound is 1.0 from then
     * on.
     */
    private float mMaxAmplitude;

    /**
     * Size of the dot in pixels; half of it is subtracted so the dot is centered on the computed
     * point.
     */
    private int mSoundSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_radar, container, false);
        mRadarLayout = v.findViewById(R.id.radar_layout);
        mPCListener = v.findViewById(R.id.pc_listener);
        mSoundDot = v.findViewById(R.id.pc_sound);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mHasLayouted = false;
        mHasConnected = false;

        mLastSoundPoint = new SoundPoint();
        mLastAvgSoundPoint = new SoundPoint();


        mSoundSize = getResources().getDimensionPixelOffset(R.dimen.sound_wave_size);
        Log.d(TAG, "Sound Size " + mSoundSize);

        mAverageSoundPointList = new ArrayList<>(AVG_SOUND_COUNT);

        Log.d(TAG, "Layout Width: " + mRadarLayout.getWidth() + " Height: " + mRadarLayout.getHeight());

        mRadarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display
                // so we can get the size of the layout

                final int sdk = Build.VERSION.SDK_INT;
                if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener makes the setup below run only once; the older method
                    // name covers API levels before JELLY_BEAN.
                    mRadarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mRadarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Log.d(TAG, "Layout Width: " + mRadarLayout.getWidth() + " Height: " + mRadarLayout.getHeight());
                mDrawableRadius = (float)Math.min(mRadarLayout.getWidth(), mRadarLayout.getHeight()) / 2;
                Log.d(TAG, "DrawableRadius: " + mDrawableRadius);
                mCenter = new Point(mRadarLayout.getWidth() / 2, mRadarLayout.getHeight() / 2);
                Log.d(TAG, "Center X: " + mCenter.x + " Y: " + mCenter.y);

                mHasLayouted = true;
                // Pulses already when the connection came first.
                mPCListener.Show(mHasConnected);

                // If onConnected came before layout, it could not start scanning, so it is done
                // here instead.
                if(mHasConnected) {
                    startScanning();
                }
            }
        });
    }

    /**
     * Works only in the x-z plane: y is averaged but never used for the position.
     */
    private void putSound(SoundPoint soundpoint) {
        float amplitude = getAmplitude(soundpoint);
        if(amplitude < SIGNAL_THRESHOLD) {
            mAverageSoundPointList.clear();
            if(mSoundDot.IsShown()) {
                mSoundDot.Hide();
            }
            return;
        }

        if(ShouldStartNewHistory(soundpoint)) {
            Log.d(TAG, "CLEAR LIST!!");
            mAverageSoundPointList.clear();
        }

        float left, top;

        SoundPoint temp;
        SoundPoint avg = new SoundPoint();
        // Drops the oldest entry before adding, so the window never holds more than
        // AVG_SOUND_COUNT points.
        if(mAverageSoundPointList.size() >= AVG_SOUND_COUNT) {
            temp = mAverageSoundPointList.remove(0);
            Log.d(TAG, "remove " + temp.toString());
        }
        mAverageSoundPointList.add(soundpoint);
        int count = mAverageSoundPointList.size();
        for(SoundPoint sp: mAverageSoundPointList) {
            avg.Add(sp);
        }
        // count is at least one here, because the new point was just added.
        mLastAvgSoundPoint.setX(avg.getX() / count);
        mLastAvgSoundPoint.setY(avg.getY() / count);
        mLastAvgSoundPoint.setZ(avg.getZ() / count);

        amplitude = getAmplitude(mLastAvgSoundPoint);
        mMaxAmplitude = Math.max(mMaxAmplitude, amplitude);
        float Max= Math.min(mMaxAmplitude, 1.0f);

        Log.d(TAG, "Max: " + Max);
        float ratio;
        // The dot lands at distance drawableRadius * (1 - amplitude / Max) from the center. With
        // Max 1.0 and an average of x 0.3, z 0.4, amplitude is 0.5, ratio is 1 and the offset is
        // (0.3, 0.4) * radius, half the radius out; an amplitude of 0.1 gives ratio 9 and puts the
        // dot at 0.9 of the radius.
        ratio = (Max - amplitude) / (amplitude);

        Log.d(TAG, "Amp: " + amplitude + " ratio " + ratio);
        // x moves the dot horizontally and z vertically.
        left = mCenter.x - (mSoundSize / 2f) +  mLastAvgSoundPoint.getX() * ratio * mDrawableRadius / Max;
        top = mCenter.y - (mSoundSize / 2f) + mLastAvgSoundPoint.getZ() * ratio * mDrawableRadius / Max;
        Log.d(TAG, "Average X: " + mLastAvgSoundPoint.getX() + " Y: " + mLastAvgSoundPoint.getZ());
        Log.d(TAG, "Left: " + left + " Top: " + top);

        if(!mSoundDot.IsShown()) {
            // On first appearance the dot jumps straight to its place; later updates glide over
            // 400 ms.
            mSoundDot.animate().x(left).y(top).setDuration(0).start();
            mSoundDot.Show(true);
        } else {
            mSoundDot.animate().x(left).y(top).setDuration(SOUND_MOVEMENT_DURATION).setInterpolator(new LinearInterpolator()).start();
        }
    }

    /**
     * Returns true when there is no history or the direction turned by more than 30 degrees. For
     * example, a last angle of 170 degrees and a current one of -170 degrees differ by 340
     * degrees, which is 20 degrees the other way, so the history is kept.
     */
    private boolean ShouldStartNewHistory(SoundPoint soundPoint) {
        boolean ret = true;

        if(!mAverageSoundPointList.isEmpty()) {
            SoundPoint lastSP = mAverageSoundPointList.get(mAverageSoundPointList.size() - 1);
            float lastAngle = getAngle(lastSP);
            float currentAngle = getAngle(soundPoint);
            Log.d(TAG, "LA " + Math.toDegrees(lastAngle) + " CA " + Math.toDegrees(currentAngle));
            // Angles run from -pi to pi, so a difference over pi is measured the other way round.
            float diff = Math.abs(lastAngle-currentAngle);
            ret = Math.min(diff, 2 * Math.PI - diff) > Math.toRadians(30);
        }

        return ret;
    }

    /**
     * atan2 gives -pi to pi, so points mirrored across the x axis (z and -z) get opposite angles.
     */
    private float getAngle(SoundPoint sp) {
        return (float)Math.atan2(sp.getZ(), sp.getX());
    }

    /**
     * Length of the point in the x-z plane only.
     */
    private float getAmplitude(SoundPoint sp) {
        float x = sp.getX();
        float z = sp.getZ();

        float amplitude = (float)Math.sqrt(x * x + z * z);
        return amplitude;
    }

    private void startScanning(){
        // Resetting the timestamp here makes onDataReceived drop any message that arrives within
        // 20 ms of starting.
        mDataTimeStamp = Calendar.getInstance().getTimeInMillis(); // Data time stamp - reject if incoming interval is too fast
        mMaxAmplitude = 1.0f;
        String cmd = xVisorMessageManager.BuildCommand(xVisorMessageManager.CMD_XVISOR_START_SEND, null);
        ((MainActivity)getActivity()).Send(cmd);
    }

    @Override
    public void onConnectionFailed(){
        mHasConnected = false;
        // Passes a fresh point so putSound can reset the history and dot for the lost connection.
        putSound(new SoundPoint());
        mPCListener.Show(false);
    }

    @Override
    public void onConnected(){
        mHasConnected = true;
        if(mHasLayouted) {
            startScanning();
        }
        mPCListener.Show(true);
    }

    @Override
    public void onDisconnected(){
        Log.i("CK", "onDisconnected");
        mHasConnected = false;
        putSound(new SoundPoint());
        mPCListener.Show(false);
    }

    @Override
    public void onDataReceived(String msg) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Messages less than 20 ms after the last accepted one are dropped without parsing.
        if(currentTime - mDataTimeStamp >= 20) {
            mDataTimeStamp = currentTime;
            Bundle response = xVisorMessageManager.GetResponse(msg);

            if (response != null) {
                // If there are multiple sound sources, the non-empty ones are averaged.
                ArrayList<SoundPoint> soundPoints = response.getParcelableArrayList(xVisorMessageManager.XVISOR_SONIC_LOCATIONS);
                if (soundPoints != null) {
                    if (soundPoints.size() == 0) {
                        putSound(new SoundPoint());
                    } else {
                        SoundPoint avg = new SoundPoint();
                        int count = 0;
                        for(SoundPoint sp: soundPoints) {
                            if(!sp.isEmpty()) {
                                avg.Add(sp);
                                ++count;
                            }
                        }

                        // With a single valid point, avg already equals it, so division is needed
                        // only for two or more.
                        if(count > 1) {
                            avg.setX(avg.getX() / count);
                            avg.setY(avg.getY() / count);
                            avg.setZ(avg.getZ() / count);
                        }

                        // A repeat of the last reported point is not drawn again; a fresh point
                        // goes to putSound instead.
                        if (!avg.equals(mLastSoundPoint)) {
                            mLastSoundPoint = avg;
                            putSound(avg);
                        } else {
                            putSound(new SoundPoint());
                        }
                    }
                }
            }
        }
    }
}
