/*
 * Carries an EAudioOutputType value across a Parcel by writing the enum constant's name and
 * looking it up by name again on read, so both sides must share the same constant names.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.wrapped.weblink.core.audioconfig.EAudioOutputType;

/**
 * Maps the EAudioOutputType
 */
public class EAudioOutputTypeWrapper implements Parcelable {
    private final EAudioOutputType m_audioOutType;

    public EAudioOutputTypeWrapper(EAudioOutputType _audioOutType) {
        this.m_audioOutType = _audioOutType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // m_audioOutType must be non-null, because name() on null throws NullPointerException
        // before anything is written.
        dest.writeString(m_audioOutType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EAudioOutputTypeWrapper> CREATOR = new Creator<EAudioOutputTypeWrapper>() {
        @Override
        public EAudioOutputTypeWrapper createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException if the name read from the parcel matches no
            // constant.
            return new EAudioOutputTypeWrapper(EAudioOutputType.valueOf(in.readString()));
        }

        @Override
        public EAudioOutputTypeWrapper[] newArray(int size) {
            return new EAudioOutputTypeWrapper[size];
        }
    };

    public EAudioOutputType getAudioOutputType() {
        return m_audioOutType;
    }
}
