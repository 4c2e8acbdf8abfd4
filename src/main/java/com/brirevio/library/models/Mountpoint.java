package com.brirevio.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirevio.library.audio.RadioLibrary;

/**
 * One stream of a station: its mount name, bitrate in kbps and format. RadioLibrary sorts a
 * station's mountpoints by quality and format before trying them in turn.
 */
public class Mountpoint implements Parcelable {

    /**
     * Bitrates from this many kbps up are high quality, like the producer's AAC_64 and MP3_128;
     * lower ones, like AAC_16 and MP3_32, are low.
     */
    private static final int HIGH_QUALITY_BITRATE = 64;

    private final String name;
    private final int bitrate;
    private final RadioLibrary.Format streamFormat;

    public Mountpoint(String name, int bitrate, RadioLibrary.Format streamFormat) {
        this.name = name;
        this.bitrate = bitrate;
        this.streamFormat = streamFormat;
    }

    /**
     * Fields are read in the order writeToParcel writes them. The format travels as its ordinal,
     * so both sides need Format's constants in the same order.
     */
    protected Mountpoint(Parcel in) {
        name = in.readString();
        bitrate = in.readInt();
        streamFormat = RadioLibrary.Format.values()[in.readInt()];
    }

    public String getName() {
        return name;
    }

    public int getBitrate() {
        return bitrate;
    }

    public RadioLibrary.Format getStreamFormat() {
        return streamFormat;
    }

    public RadioLibrary.Quality getStreamQuality() {
        // The threshold is inclusive: 64 kbps is High and 48 kbps is Low.
        return bitrate >= HIGH_QUALITY_BITRATE ? RadioLibrary.Quality.High : RadioLibrary.Quality.Low;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(bitrate);
        // The ordinal is written instead of the name, so reordering Format's constants changes how
        // earlier parcels read.
        dest.writeInt(streamFormat.ordinal());
    }

    public static final Parcelable.Creator<Mountpoint> CREATOR = new Parcelable.Creator<Mountpoint>() {
        @Override
        public Mountpoint createFromParcel(Parcel in) {
            return new Mountpoint(in);
        }

        @Override
        public Mountpoint[] newArray(int size) {
            return new Mountpoint[size];
        }
    };
}
