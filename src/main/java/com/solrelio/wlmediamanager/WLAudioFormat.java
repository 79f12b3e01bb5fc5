/*
 * Parcelable AudioFormat that can also be built from an Android MediaFormat. fromMediaFormat
 * derives the codec, bits per sample, channel count and sample rate. It also serializes every
 * entry of the MediaFormat's key/value map into a JSON array, which becomes the codec extra data.
 * writeToParcel and CREATOR move all ten fields in one fixed order. The public copy constructor
 * lets WLAudioManager and the channel mapping wrapper wrap any AudioFormat before parceling it.
 */
package com.solrelio.wlmediamanager;

import android.media.MediaFormat;
import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wrapped.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.wrapped.weblink.core.audioconfig.EEndianness;

import app.view.reflect.MediaFormatAccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WLAudioFormat extends AudioFormat implements Parcelable {

	public static final Parcelable.Creator<WLAudioFormat> CREATOR = new Parcelable.Creator<WLAudioFormat>() {

        @Override
        public WLAudioFormat[] newArray(int size )
        {
            return new WLAudioFormat[size];
        }

        @Override
        public WLAudioFormat createFromParcel(Parcel source )
        {
            // Fields are filled directly on an empty instance in the same order writeToParcel
            // writes them; any change to one side must be mirrored on the other.
            WLAudioFormat obj = new WLAudioFormat();
            // Enums travel as their constant names and are restored with valueOf.
            obj.codec = EAudioCodec.valueOf(source.readString());
            obj.channelCount = source.readInt();
            obj.bitsPerSample = source.readInt();
            obj.sampleRate = source.readInt();
            obj.frameSize = source.readInt();
            obj.bytesPerSecond = source.readInt();
            obj.blockAlign = source.readInt();
            obj.endianness = EEndianness.valueOf(source.readString());
            // The boolean travels as one byte, 1 for true and 0 for false.
            obj.signed = source.readByte() != 0;
            obj.codecExtraData = source.readString();

            return obj;
        }
    };

	public static WLAudioFormat fromMediaFormat(MediaFormat mediaFormat) {

		// Null input gives null output instead of an exception.
		if (mediaFormat == null) {
			return null;
		}

		EAudioCodec codec;
		int bitsPerSample;
		String extraData = "";

		String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
		// These two reads are outside the try block below, so a failure here propagates to the
		// caller.
		int numChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		int samplesPerSecond = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

		// The three optional keys default to -1 when absent, so they cannot match the checks
		// below.
		int bitWidth = mediaFormat.containsKey("bit-width") ? mediaFormat.getInteger("bit-width") : -1;
		int bitsFormat = mediaFormat.containsKey("bits-format") ? mediaFormat.getInteger("bits-format") : -1;
		int pcmEncoding = mediaFormat.containsKey("pcm-encoding") ? mediaFormat.getInteger("pcm-encoding") : -1;

		// Precedence: either of these two exact values forces 24 bits, then a positive bit-width
		// is used, otherwise 16. For example, bit-width 32 with neither other key gives 32, and
		// bits-format 6 with bit-width 32 gives 24.
		if (bitsFormat == 6 || pcmEncoding == 100) {
            bitsPerSample = 24;
        }
        else if(bitWidth > 0)
        {
            bitsPerSample = bitWidth;
        }
        else
        {
			// default is 16 bit
			bitsPerSample = 16;
        }

		// Only the MIME type picks the codec; AAC and MPEG map to their codecs, and raw or any
		// unrecognized type falls back to PCM.
		if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
			codec = EAudioCodec.AC_AAC;
		} else if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime)) {
			codec = EAudioCodec.AC_MP3;
		} else if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime)) {
			codec = EAudioCodec.AC_PCM;
		} else {
			codec = EAudioCodec.AC_PCM;
		}

        JSONArray extraParams = new JSONArray();
        try {
            // Obtains the format's internal key/value map; the reflection exceptions this may
            // raise are caught below.
            Map<String,Object> map= MediaFormatAccess.getMap(mediaFormat);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new ObjectOutputStream(bos);
            // Each key becomes one JSON object with "name", and for recognized value types also
            // "value" and "type".
            for(String key : map.keySet()) {
                JSONObject extraParam = new JSONObject();
                Object value = map.get(key);
                extraParam.put("name", key);
                if (value instanceof  ByteBuffer) {
                    ByteBuffer byteBuffer = (ByteBuffer)value;

                    // Copies only the bytes between position and limit, without moving the
                    // buffer's position; for example, position 2 and limit 6 yield 4 bytes.
                    final byte[] bytes = new byte[byteBuffer.limit() - byteBuffer.position()];
                    System.arraycopy(byteBuffer.array(), byteBuffer.position(), bytes, 0, byteBuffer.limit() - byteBuffer.position());
                    JSONArray data = new JSONArray();
                    for(byte b: bytes)
                        data.put(b);
                    extraParam.put("value", data);
                    // "type" holds the EPropertyType constant name so the reader knows how to
                    // decode "value".
                    extraParam.put("type", EPropertyType.ByteBuffer.toString());
                }
                else if (value instanceof  Integer) {
                    extraParam.put("value", (Integer)value);
                    extraParam.put("type", EPropertyType.Integer.toString());
                }
                else if (value instanceof  Float) {
                    extraParam.put("value", (Float)value);
                    extraParam.put("type", EPropertyType.Float.toString());
                }
                else if (value instanceof  Long) {
                    extraParam.put("value", (Long)value);
                    extraParam.put("type", EPropertyType.Long.toString());
                }
                else if (value instanceof  String) {
                    extraParam.put("value", (String)value);
                    extraParam.put("type", EPropertyType.String.toString());
                }
                else if (value instanceof  Boolean) {
                    extraParam.put("value", (Boolean)value);
                    extraParam.put("type", EPropertyType.Boolean.toString());
                }

                // Values of any other type are still added, carrying only their "name".
                extraParams.put(extraParam);
            }
            // Reached only if nothing threw; on any exception extraData keeps its initial value,
            // is logged, and the format is still returned.
            extraData = extraParams.toString();
        }
        catch(IOException e)
        {
          MCSLogger.logException(e);
        }
        catch(JSONException e)
        {
            MCSLogger.logException(e);
        }
        catch(NoSuchMethodException e)
        {
            MCSLogger.logException(e);
        }
        catch(IllegalAccessException e)
        {
            MCSLogger.logException(e);
        }
        catch(InvocationTargetException e)
        {
            MCSLogger.logException(e);
        }
        catch(Exception e)
        {
            MCSLogger.logException(e);
        }
		if(codec!=null)
			return new WLAudioFormat(codec, numChannels, bitsPerSample, samplesPerSecond, extraData);
		else
			return null;
	}

	private WLAudioFormat() {
		super();
	}

    /**
     * Copies every field, including frame size, bytes per second, block align, endianness and
     * signedness, instead of letting them be recomputed.
     */
    public WLAudioFormat(AudioFormat format) {
     this.codec = format.getCodec();
     this.channelCount=format.getChannelCount();
     this.bitsPerSample=format.getBitsPerSample();
     this.sampleRate=format.getSampleRate();
     this.frameSize=format.getFrameSize();
     this.bytesPerSecond=format.getBytesPerSecond();
     this.blockAlign=format.getBlockAlign();
     this.endianness=format.getEndianness();
     this.signed=format.isSigned();
     this.codecExtraData=format.getCodecExtraData();

    }

	private WLAudioFormat(EAudioCodec codec, int numChannels, int bitsPerSample,
						  int samplesPerSecond, String codecExtraData) {
		super(codec, numChannels, bitsPerSample, samplesPerSecond,
				codecExtraData);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @see Parcelable#writeToParcel(Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Write order must match CREATOR exactly: codec, six ints, endianness, signed byte, extra
        // data string.
        dest.writeString(codec.name());
        dest.writeInt(channelCount);
        dest.writeInt(bitsPerSample);
        dest.writeInt(sampleRate);
        dest.writeInt(frameSize);
        dest.writeInt(bytesPerSecond);
        dest.writeInt(blockAlign);
        dest.writeString(endianness.name());
        dest.writeByte((byte)(this.signed ? 1 : 0));
        dest.writeString(codecExtraData);
	}

    /**
     * Labels for the JSON "type" field written by fromMediaFormat; the text written is the
     * constant's name.
     */
    private enum EPropertyType {
        Boolean,
        Integer,
        Long,
        Float,
        String,
        ByteBuffer
    }
}
