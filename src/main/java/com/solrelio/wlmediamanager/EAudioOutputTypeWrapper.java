/*
 * Makes an EAudioOutputType parcelable. It writes the enum constant's name as a string and reads
 * it back with valueOf. This lets the output type travel inside the parcel form of
 * WLAudioChannelConfig mappings.
 */
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.wrapped.weblink.core.audioconfig.EAudioOutputType;

public class EAudioOutputTypeWrapper implements Parcelable {
    private final EAudioOutputType type;

    public EAudioOutputTypeWrapper(EAudioOutputType type) {
        this.type = type;
    }

    public EAudioOutputType getType() {
        return type;
    }

    public static final Creator<EAudioOutputTypeWrapper> CREATOR = new Creator<EAudioOutputTypeWrapper>() {
        @Override
        public EAudioOutputTypeWrapper createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException if the string names no constant, so the
            // reader needs the same enum constants as the writer.
            return new EAudioOutputTypeWrapper(EAudioOutputType.valueOf(in.readString()));
        }

        @Override
        public EAudioOutputTypeWrapper[] newArray(int size) {
            return new EAudioOutputTypeWrapper[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
