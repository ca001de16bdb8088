/*
 * Holds one calibration playback setup and carries it across Android Parcels. The setup is a
 * channel bitmask, a tone duration and a silence duration in milliseconds, and a per-channel
 * loudness table indexed by the channel constants. The public constructor always sizes the
 * loudness array to MAX. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together. getCurrentSpeakers turns the mask
 * into the list of channel indices whose bits are set.
 */
package com.fennolor.xvisor.calibrator;

import android.os.Parcel;
import android.os.Parcelable;

public class CalibratorPlaybackConfig implements Parcelable  {

    /**
     * Each constant is both a bit position in the channel mask and a slot in the loudness array;
     * MAX is the channel count, 11.
     */
    public static final int FL  = 0,
                            FR  = 1,
                            FC  = 2,
                            LFE = 3,
                            BL  = 4,
                            BR  = 5,
                            FLC = 6,
                            FRC = 7,
                            BC  = 8,
                            SL  = 9,
                            SR  = 10,
                            MAX = SR + 1;

    private int mChannelMask;
    private int SoundDurationInMS;
    private int SilenceDurationInMS;
    private int[] RelativeLoudness;

    public CalibratorPlaybackConfig(int channelMask, int soundDurationInMS, int silenceDurationInMS, int relativeLoudness_FL, int relativeLoudness_FR, int relativeLoudness_FC, int relativeLoudness_LFE, int relativeLoudness_BL, int relativeLoudness_BR, int relativeLoudness_FLC, int relativeLoudness_FRC, int relativeLoudness_BC, int relativeLoudness_SL, int relativeLoudness_SR) {
        this.mChannelMask = channelMask;
        this.SoundDurationInMS = soundDurationInMS;
        this.SilenceDurationInMS = silenceDurationInMS;
        this.RelativeLoudness = new int[MAX];
        this.RelativeLoudness[FL] = relativeLoudness_FL;
        this.RelativeLoudness[FR] = relativeLoudness_FR;
        this.RelativeLoudness[FC] = relativeLoudness_FC;
        this.RelativeLoudness[LFE] = relativeLoudness_LFE;
        this.RelativeLoudness[BL] = relativeLoudness_BL;
        this.RelativeLoudness[BR] = relativeLoudness_BR;
        this.RelativeLoudness[FLC] = relativeLoudness_FLC;
        this.RelativeLoudness[FRC] = relativeLoudness_FRC;
        this.RelativeLoudness[BC] = relativeLoudness_BC;
        this.RelativeLoudness[SL] = relativeLoudness_SL;
        this.RelativeLoudness[SR] = relativeLoudness_SR;
    }

    public int getChannelMask() {
        return this.mChannelMask;
    }

    public int getSoundDurationInMS() {
        return SoundDurationInMS;
    }

    public int getSilenceDurationInMS() {
        return SilenceDurationInMS;
    }

    /**
     * channel is expected to be one of the index constants; an index outside the array length
     * throws ArrayIndexOutOfBoundsException.
     */
    public int getRelativeLoudness(int channel) {
        return RelativeLoudness[channel];
    }

    public void setChannelMask(int channelMask) {
        this.mChannelMask = channelMask;
    }

    /**
     * Walks the mask from bit 0 upward and records the position of each set bit; for example, mask
     * 11 (binary 1011) gives {0, 1, 3}, that is FL, FR and LFE.
     */
    public int[] getCurrentSpeakers() {
        int index = 0;
        int temp = mChannelMask;
        int i = 0;
        // The result array has exactly one slot per set bit, so index never runs past it for masks
        // within the MAX bits.
        int numChan = Integer.bitCount(mChannelMask);
        int[] Speakers = new int[numChan];
        while (i < MAX) {
            if ((temp & 0x1) == 1)
                Speakers[index++] = i;
            temp >>= 1;
            // Stops early once no higher bits remain, so a low mask does not scan all MAX
            // positions.
            if (temp == 0) break;
            i++;
        }
        return Speakers;
    }

    /**
     * Reads mask, sound duration, silence duration and loudness array, matching the write order in
     * writeToParcel.
     */
    protected CalibratorPlaybackConfig(Parcel in) {
        mChannelMask = in.readInt();
        SoundDurationInMS = in.readInt();
        SilenceDurationInMS = in.readInt();
        RelativeLoudness = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mChannelMask);
        dest.writeInt(SoundDurationInMS);
        dest.writeInt(SilenceDurationInMS);
        dest.writeIntArray(RelativeLoudness);
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<CalibratorPlaybackConfig> CREATOR = new Creator<CalibratorPlaybackConfig>() {
        @Override
        public CalibratorPlaybackConfig createFromParcel(Parcel in) {
            return new CalibratorPlaybackConfig(in);
        }

        @Override
        public CalibratorPlaybackConfig[] newArray(int size) {
            return new CalibratorPlaybackConfig[size];
        }
    };
}
