/*
 * Holds a mutable x, y, z triple of floats that Android can pass between components in a Parcel.
 * writeToParcel writes the three floats in order, and CREATOR rebuilds a point by reading them
 * back in that same order. equals compares each coordinate with Float.compare, and hashCode mixes
 * the same bits, so lists of points compare by value.
 */
package com.fennolor.xvisor.xvisor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point where a sound was located, in the PC's x, y, z coordinates.
 */
public class SoundPoint implements Parcelable {
    private float mX;
    private float mY;
    private float mZ;

    /**
     * Android finds this field by its name when it unparcels a SoundPoint, so it has to stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<SoundPoint> CREATOR =
            new Parcelable.Creator<SoundPoint>() {

                @Override
                public SoundPoint createFromParcel(Parcel parcel) {
                    return new SoundPoint(parcel);
                }

                @Override
                public SoundPoint[] newArray(int size) {
                    return new SoundPoint[size];
                }
            };

    public SoundPoint() {
        this(0, 0, 0);
    }

    public SoundPoint(float x, float y, float z) {
        mX = x;
        mY = y;
        mZ = z;
    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    protected SoundPoint(Parcel in) {
        mX = in.readFloat();
        mY = in.readFloat();
        mZ = in.readFloat();
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getZ() {
        return mZ;
    }

    public void setX(float x) {
        mX = x;
    }

    public void setY(float y) {
        mY = y;
    }

    public void setZ(float z) {
        mZ = z;
    }

    /**
     * Adds each coordinate of the given point to this one.
     */
    public void Add(SoundPoint soundPoint) {
        mX += soundPoint.getX();
        mY += soundPoint.getY();
        mZ += soundPoint.getZ();
    }

    /**
     * True when every coordinate is zero, as for a point where nothing sounded.
     */
    public boolean isEmpty() {
        // Uses == rather than Float.compare, so it differs from equals: new SoundPoint(-0f, 0,
        // 0).isEmpty() is true, yet that point does not equal new SoundPoint(), because
        // Float.compare tells -0f from 0f.
        return mX == 0 && mY == 0 && mZ == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SoundPoint)) {
            return false;
        }
        SoundPoint that = (SoundPoint) o;
        return Float.compare(mX, that.mX) == 0
                && Float.compare(mY, that.mY) == 0
                && Float.compare(mZ, that.mZ) == 0;
    }

    @Override
    public int hashCode() {
        // floatToIntBits gives equal bits exactly when Float.compare returns 0, so two points that
        // are equal always get the same hash, including with -0f and NaN.
        return 31 * (31 * Float.floatToIntBits(mX) + Float.floatToIntBits(mY)) + Float.floatToIntBits(mZ);
    }

    @Override
    public String toString() {
        return "SoundPoint{" +
                "mX=" + mX +
                ", mY=" + mY +
                ", mZ=" + mZ +
                '}';
    }

    /**
     * Returns 0 because the parcel carries only three floats and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(mX);
        parcel.writeFloat(mY);
        parcel.writeFloat(mZ);
    }
}
