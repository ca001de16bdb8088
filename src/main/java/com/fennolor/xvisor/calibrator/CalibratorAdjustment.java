/*
 * Carries one channel's correction: the channel value, a latency and a loudness delta. It can
 * travel in a Bundle as a Parcelable, and its text form supplies three fields of the adjust
 * command's payload.
 */
package com.fennolor.xvisor.calibrator;

import android.os.Parcel;
import android.os.Parcelable;

public class CalibratorAdjustment implements Parcelable {
    private int mChannelIndex;
    private int mLatency;
    private float mLoudness;

    public static final Parcelable.Creator<CalibratorAdjustment> CREATOR =
            new Parcelable.Creator<CalibratorAdjustment>() {

                @Override
                public CalibratorAdjustment createFromParcel(Parcel parcel) {
                    return new CalibratorAdjustment(parcel);
                }

                @Override
                public CalibratorAdjustment[] newArray(int size) {
                    return new CalibratorAdjustment[size];
                }
            };

    public CalibratorAdjustment(int channelIndex, int latency, float loudness) {
        mChannelIndex = channelIndex;
        mLatency = latency;
        mLoudness = loudness;
    }

    protected CalibratorAdjustment(Parcel in) {
        mChannelIndex = in.readInt();
        mLatency = in.readInt();
        mLoudness = in.readFloat();
    }

    public int getChannelIndex() {
        return mChannelIndex;
    }

    public int getLatency() {
        return mLatency;
    }

    public float getLoudness() {
        return mLoudness;
    }

    @Override
    public String toString() {
        // Gives channel, latency and loudness separated by commas, for example 3,0,-2.0.
        // BuildCommand joins these with commas, so each adjustment fills three consecutive fields
        // of the payload.
        return mChannelIndex + "," + mLatency + "," + mLoudness;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes fields in the order the Parcel constructor reads them; both must change together.
        parcel.writeInt(mChannelIndex);
        parcel.writeInt(mLatency);
        parcel.writeFloat(mLoudness);
    }
}
