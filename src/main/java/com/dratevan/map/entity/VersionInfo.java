/*
 * Carries one update's version name, download url and size in bytes, and writes them into a Parcel
 * and reads them back.
 */
package com.dratevan.map.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionInfo implements Parcelable {
    public String versionName;
    public String url;
    public long size;

    public VersionInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order without the
     * other mixes up the values.
     */
    protected VersionInfo(Parcel in) {
        versionName = in.readString();
        url = in.readString();
        size = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(versionName);
        dest.writeString(url);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
        @Override
        public VersionInfo createFromParcel(Parcel in) {
            return new VersionInfo(in);
        }

        @Override
        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };
}
