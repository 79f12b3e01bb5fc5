// Stand-in for the WebLink media manager's audio focus state (not in the tree, served by no
// registry). Crosses the binder by name, as EAudioOutputTypeWrapper does.
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum EAudioFocusState implements Parcelable {
    AF_Gain_Exclusive, AF_Gain_TransientExclusive, AF_Gain_MayDuck, AF_Gain_TransientMay_Duck,
    AF_Loss, AF_Loss_Transient, AF_Loss_TransientCanDuck, AF_Loss_MayDuck, AF_Blocked_Permission;

    public static final Creator<EAudioFocusState> CREATOR = new Creator<EAudioFocusState>() {
        @Override
        public EAudioFocusState createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public EAudioFocusState[] newArray(int size) {
            return new EAudioFocusState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
