/*
 * Holds audio channel mappings under int keys in a SparseArray and makes the whole set parcelable.
 * On writing, each stored WLAudioChannelMapping is wrapped in WLAudioChannelMappingWrapper, which
 * writes the stream id, format, output type and channel list. On reading, the wrappers are
 * restored and put back under their original keys. The nested wrapper parcels the format through
 * WLAudioFormat and the output type through EAudioOutputTypeWrapper.
 */
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.solrelio.wrapped.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wrapped.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.wrapped.weblink.core.audioconfig.WLAudioChannelMapping;

import java.util.ArrayList;
import java.util.List;

public class WLAudioChannelConfig implements Parcelable {
    /**
     * Raw SparseArray; writeToParcel casts every value to WLAudioChannelMapping, so only mappings
     * or their wrappers may be stored here.
     */
    private final SparseArray channelMappings = new SparseArray();

    /**
     * Not public; in this code, instances are created only by CREATOR.
     */
    protected WLAudioChannelConfig() {
    }

    public static final Creator<WLAudioChannelConfig> CREATOR = new Creator<WLAudioChannelConfig>() {
        @Override
        public WLAudioChannelConfig createFromParcel(Parcel in) {
            WLAudioChannelConfig channelConfig = new WLAudioChannelConfig();
            // The wrapper's class loader is passed so the unparceling can resolve the nested
            // wrapper class.
            SparseArray arr = in.readSparseArray(WLAudioChannelMappingWrapper.class.getClassLoader());
            for (int i = 0; i < arr.size(); i++) {
                int k = arr.keyAt(i);
                WLAudioChannelMappingWrapper obj = (WLAudioChannelMappingWrapper) arr.get(k);
                // Wrappers are stored directly; they extend WLAudioChannelMapping, so the cast on
                // the write path still holds.
                channelConfig.channelMappings.put(k, obj);
            }
            return channelConfig;
        }

        @Override
        public WLAudioChannelConfig[] newArray(int size) {
            return new WLAudioChannelConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Builds a separate array of wrappers under the same keys, leaving channelMappings
        // unchanged.
        SparseArray arr = new SparseArray(channelMappings.size());
        for (int i = 0; i < channelMappings.size(); i++) {
            int k = channelMappings.keyAt(i);
            WLAudioChannelMapping obj = (WLAudioChannelMapping) channelMappings.get(k);
            arr.put(k, new WLAudioChannelMappingWrapper(obj));
        }
        dest.writeSparseArray(arr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable subclass of WLAudioChannelMapping that carries all four constructor values across
     * a parcel.
     */
    public static class WLAudioChannelMappingWrapper extends WLAudioChannelMapping implements Parcelable {

        public WLAudioChannelMappingWrapper(WLAudioChannelMapping wrapped) {
            // Copies the four values through the getters, so a plain mapping can be written with
            // this class's writeToParcel.
            super(wrapped.getStreamId(), wrapped.getAudioFormat(), wrapped.getOutputType(), wrapped.getChannelMapping());

        }

        public static final Creator<WLAudioChannelMappingWrapper> CREATOR = new Creator<WLAudioChannelMappingWrapper>() {
            @Override
            public WLAudioChannelMappingWrapper createFromParcel(Parcel in) {
                // Reads in exactly the order writeToParcel writes: stream id, format, output type
                // wrapper, then the channel int array.
                int bits = in.readInt();
                WLAudioFormat format = in.readParcelable(WLAudioFormat.class.getClassLoader());
                EAudioOutputTypeWrapper type = in.readParcelable(EAudioOutputTypeWrapper.class.getClassLoader());
                int[] ints = in.createIntArray();
                // Boxes the int array back into a list; for example, [2, 0, 1] becomes a List of
                // 2, 0, 1 in the same order.
                List<Integer> list = new ArrayList<Integer>(ints.length);
                for (int i : ints) {
                    list.add(i);
                }
                return new WLAudioChannelMappingWrapper(bits, format, type.getType(), list);
            }

            @Override
            public WLAudioChannelMappingWrapper[] newArray(int size) {
                return new WLAudioChannelMappingWrapper[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.streamId);
            // Format and output type are wrapped on every write because the parcel needs
            // Parcelable objects for them.
            dest.writeParcelable(new WLAudioFormat(this.audioFormat), flags);
            dest.writeParcelable(new EAudioOutputTypeWrapper(this.outputType), flags);
            // Unboxes the channel list into an int[] of the same length so it can be written with
            // writeIntArray.
            int[] ints = new int[this.channelMapping.size()];
            for (int i = 0; i < this.channelMapping.size(); i++) {
                ints[i] = this.channelMapping.get(i);
            }
            dest.writeIntArray(ints);
        }

        public WLAudioChannelMappingWrapper(int streamId, AudioFormat audioFormat, EAudioOutputType type, List<Integer> channelMapping) {
            super(streamId, audioFormat, type, channelMapping);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
