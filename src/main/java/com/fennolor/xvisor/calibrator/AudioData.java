/*
 * Holds one immutable reading: the time it was taken in milliseconds and its level in whole
 * decibels, as the calibration engine records them.
 */
package com.fennolor.xvisor.calibrator;

public class AudioData {
    private long mTimestamp;
    private int mAmpdB;

    public AudioData(long timestamp, int ampdB) {
        mTimestamp = timestamp;
        mAmpdB = ampdB;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getAmpdB() {
        return mAmpdB;
    }

    @Override
    public String toString() {
        return "AudioData{" +
                "mTimestamp=" + mTimestamp +
                ", mAmpdB=" + mAmpdB +
                '}';
    }
}
