/*
 * Extends the library's AudioFormat so it can be built from an Android MediaFormat, turned back
 * into one, and passed through a Parcel. convertMediaFormat derives the codec, channel count,
 * sample rate and bit width from the MediaFormat. It also serialises every MediaFormat entry into
 * a JSON array kept in the additional-info field. convertToMediaFormat reads that JSON back into a
 * fresh MediaFormat. writeToParcel and CREATOR move all fields in one fixed order.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.media.MediaFormat;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import media.format.util.reflect.MediaFormatMapper;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wrapped.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.wrapped.weblink.core.audioconfig.EEndianness;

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

    /**
     * JSON keys for each serialised property entry. convertMediaFormat writes them and
     * convertToMediaFormat reads them, so both must use the same strings.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";

    /**
     * Compared with the bits-format and pcm-encoding entries in convertMediaFormat; a match on
     * either forces a 24-bit width.
     */
    public static final int MEDIAFORMAT_BITS_FORMAT_PCM_24BIT = 6;
    public static final int MEDIAFORMAT_PCM_ENCODING_24BIT = 100;

    /**
     * Type tags are stored as each constant's name, so renaming a constant breaks reading JSON
     * written under the old name. convertToMediaFormat skips an unrecognised tag without error.
     */
    private enum EPropertyType {
        Boolean, Integer, Long, Float, String, ByteBuffer
    }

    /**
     * Used only by CREATOR, which fills every field itself.
     */
    private WLAudioFormat() {
    }

    public WLAudioFormat(AudioFormat copyFormat) {
        m_audioCodec = copyFormat.getAudioCodec();
        m_channelCount = copyFormat.getChannelCount();
        m_sampleRate = copyFormat.getSampleRate();
        m_bitsPerChannel = copyFormat.getBitsPerChannel();
        m_framePerPacket = copyFormat.getFramePerPacket();
        m_bytesPerFrame = copyFormat.getBytesPerFrame();
        m_bytesPerPacket = copyFormat.getBytesPerPacket();
        m_byteOrder = copyFormat.getByteOrder();
        m_isDummyFormat = copyFormat.isDummyFormat();
        m_additionalInfo = copyFormat.getAdditionalInfo();
    }

    public WLAudioFormat(EAudioCodec _audioCodec, int _channelCount, int _sampleFmt,
                         int _sampleRate) {
        super(_audioCodec, _channelCount, _sampleFmt, _sampleRate);
    }

    private WLAudioFormat(EAudioCodec _audioCodec, int _channelCount, int _sampleFmt,
                          int _sampleRate, String _additionalInfo) {
        super(_audioCodec, _channelCount, _sampleFmt, _sampleRate, _additionalInfo);
    }

    /**
     * Creates a WLAudioFormat with additional info from a MediaFormat
     */
    public static WLAudioFormat convertMediaFormat(MediaFormat _mediaFormat) {
        WLAudioFormat result = null;

        if (_mediaFormat == null)
            return result;

        EAudioCodec codec = null;
        // Channel count and sample rate must be present. MediaFormat.getInteger throws when a key
        // is missing, and that exception escapes this method.
        String audioMimeType = _mediaFormat.getString(MediaFormat.KEY_MIME);
        int channelCount = _mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = _mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        String additionalInfo = "";
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(audioMimeType)) {
            codec = EAudioCodec.AC_AAC;
        } else if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(audioMimeType)) {
            codec = EAudioCodec.AC_MP3;
        } else {
            // raw audio and any other mime type are treated as PCM
            codec = EAudioCodec.AC_PCM;
        }

        // Optional keys default to -1 so their absence can be told apart from a real value.
        int bitWidth = _mediaFormat.containsKey("bit-width") ?
                _mediaFormat.getInteger("bit-width") : -1;

        int formatBitWidth;
        int bitsFormat = _mediaFormat.containsKey("bits-format") ?
                _mediaFormat.getInteger("bits-format") : -1;

        // same 24 bit parameters
        int pcmEncoding = _mediaFormat.containsKey("pcm-encoding") ?
                _mediaFormat.getInteger("pcm-encoding") : -1;

        // A 24-bit marker in either key wins; otherwise a positive bit-width is used, else 16. For
        // example, bits-format 6 gives 24, bit-width 32 with no marker gives 32, and no keys at
        // all gives 16.
        if (bitsFormat == MEDIAFORMAT_BITS_FORMAT_PCM_24BIT ||
                pcmEncoding == MEDIAFORMAT_PCM_ENCODING_24BIT)
            formatBitWidth = 24;
        else
            formatBitWidth = bitWidth > 0 ? bitWidth : 16;

        //Get the additional info into json array
        try {

            // Reads every entry of the MediaFormat as a map. Any failure here or later in the loop
            // leaves additionalInfo at its initial value, since it is assigned only after the
            // whole array is built.
            Map<String, Object> mediaFormatMap = MediaFormatMapper.toMap(_mediaFormat);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);

            JSONArray propertiesArray = new JSONArray();

            for (String curPropertyName : mediaFormatMap.keySet()) {
                JSONObject propertyObj = new JSONObject();

                Object curPropertyVal = mediaFormatMap.get(curPropertyName);

                propertyObj.put(KEY_NAME, curPropertyName);

                if (curPropertyVal instanceof ByteBuffer) {
                    ByteBuffer byteBuffer = (ByteBuffer) curPropertyVal;

                    // Copies only the bytes between position and limit, reading from the buffer's
                    // backing array. A buffer without an accessible array makes array() throw, and
                    // the catch below absorbs it.
                    byte[] byteArray = new byte[byteBuffer.limit() - byteBuffer.position()];
                    System.arraycopy(byteBuffer.array(), byteBuffer.position(), byteArray, 0,
                            byteBuffer.limit() - byteBuffer.position());

                    JSONArray byteArrJsonVal = new JSONArray();
                    // Bytes are stored as signed JSON numbers from -128 to 127, and
                    // convertToMediaFormat casts them back, so 0xFF round-trips as -1.
                    for (byte curByte : byteArray)
                        byteArrJsonVal.put(curByte);

                    propertyObj.put(KEY_VALUE, byteArrJsonVal);
                    propertyObj.put(KEY_TYPE, EPropertyType.ByteBuffer.toString());

                } else if (curPropertyVal instanceof Integer) {
                    propertyObj.put(KEY_VALUE, (Integer) curPropertyVal);
                    propertyObj.put(KEY_TYPE, EPropertyType.Integer.toString());

                } else if (curPropertyVal instanceof Float) {
                    propertyObj.put(KEY_VALUE, (Float) curPropertyVal);
                    propertyObj.put(KEY_TYPE, EPropertyType.Float.toString());

                } else if (curPropertyVal instanceof Long) {
                    propertyObj.put(KEY_VALUE, (Long) curPropertyVal);
                    propertyObj.put(KEY_TYPE, EPropertyType.Long.toString());

                } else if (curPropertyVal instanceof String) {
                    propertyObj.put(KEY_VALUE, (String) curPropertyVal);
                    propertyObj.put(KEY_TYPE, EPropertyType.String.toString());

                } else if (curPropertyVal instanceof Boolean) {
                    propertyObj.put(KEY_VALUE, (Boolean) curPropertyVal);
                    propertyObj.put(KEY_TYPE, EPropertyType.Boolean.toString());
                }

                // An entry whose value has any other type is still added, carrying only its name.
                propertiesArray.put(propertyObj);
            }

            additionalInfo = propertiesArray.toString();


        } catch (IOException | JSONException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            MCSLogger.printStackTrace(e);
        } catch (Exception e) {
            MCSLogger.printStackTrace(e);
        }
        // The branches above set codec in every case, so a non-null input whose channel count and
        // sample rate read successfully always yields a result.
        if (codec != null) {
            result = new WLAudioFormat(codec, channelCount, formatBitWidth,
                    sampleRate, additionalInfo);
        }

        return result;
    }

    /**
     * Creates a default WLAudioFormat
     *
     * @return A default WLAudioFormat
     */
    public static WLAudioFormat getDefaultWLAudioFormat() {
        return new WLAudioFormat(AudioFormat.getDefaultAudioFormat());
    }

    /**
     * Creates a WLAudioFormat as a dummy format
     *
     * @return A dummy WLAudioFormat
     */
    public static WLAudioFormat getDummyWLFormat() {
        return new WLAudioFormat(AudioFormat.getDummyFormat());
    }

    /**
     * Converts the current WLAudioFormat additional info to a valid media format.
     *
     * @return A new MediaFormat created from the current WLAudioFormat additional info
     */
    public MediaFormat convertToMediaFormat() {
        MediaFormat mediaFormat = null;

        // Without additional info there is nothing to rebuild, so null is returned instead of an
        // empty MediaFormat.
        if (m_additionalInfo == null) {
            return mediaFormat;
        }

        mediaFormat = new MediaFormat();

        try {
            // Each array element must hold name and type strings. Malformed JSON or a missing key
            // throws JSONException, and the method then returns null rather than a partly filled
            // format.
            JSONArray rawProps = new JSONArray(m_additionalInfo);
            for (int i = 0; i < rawProps.length(); i++) {
                JSONObject propObj = rawProps.getJSONObject(i);
                String propertyName = propObj.getString(KEY_NAME);
                String propertyType = propObj.getString(KEY_TYPE);

                if (propertyType.equals(EPropertyType.Integer.toString())) {
                    mediaFormat.setInteger(propertyName, propObj.getInt(KEY_VALUE));
                } else if (propertyType.equals(EPropertyType.Long.toString())) {
                    mediaFormat.setLong(propertyName, propObj.getLong(KEY_VALUE));
                } else if (propertyType.equals(EPropertyType.Float.toString())) {
                    // Floats come back from JSON as double and are narrowed to float.
                    mediaFormat.setFloat(propertyName, (float) propObj.getDouble(KEY_VALUE));
                } else if (propertyType.equals(EPropertyType.String.toString())) {
                    mediaFormat.setString(propertyName, propObj.getString(KEY_VALUE));
                } else if (propertyType.equals(EPropertyType.Boolean.toString())) {
                    // setFeatureEnabled exists only from API 21, so Boolean entries are skipped on
                    // older devices.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mediaFormat.setFeatureEnabled(propertyName, propObj.getBoolean(KEY_VALUE));
                    }
                } else if (propertyType.equals(EPropertyType.ByteBuffer.toString())) {
                    JSONArray byteArrJson = propObj.getJSONArray(KEY_VALUE);
                    byte newBb[] = new byte[byteArrJson.length()];
                    for (int j = 0; j < byteArrJson.length(); j++) {
                        // Each stored number is narrowed to a byte, so -1 becomes 0xFF again.
                        newBb[j] = (byte) ((Integer) byteArrJson.getInt(j)).intValue();
                    }

                    // The wrapped buffer starts at position 0, with its limit equal to the byte
                    // count.
                    mediaFormat.setByteBuffer(propertyName, ByteBuffer.wrap((newBb)));
                }
            }

        } catch (JSONException e) {
            return null;
        }

        return mediaFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in createFromParcel exactly. The codec and byte
        // order travel as enum names and must be non-null, and the dummy flag travels as a single
        // byte of 1 or 0.
        dest.writeString(m_audioCodec.name());
        dest.writeInt(m_channelCount);
        dest.writeInt(m_sampleRate);
        dest.writeInt(m_bitsPerChannel);
        dest.writeInt(m_framePerPacket);
        dest.writeInt(m_bytesPerFrame);
        dest.writeInt(m_bytesPerPacket);
        dest.writeString(m_byteOrder.name());
        dest.writeByte((byte) (m_isDummyFormat ? 1 : 0));
        // writeString accepts null, so a format without additional info keeps null through the
        // round trip.
        dest.writeString(m_additionalInfo);
    }

    public static final Creator<WLAudioFormat> CREATOR = new Creator<WLAudioFormat>() {
        @Override
        public WLAudioFormat createFromParcel(Parcel in) {
            WLAudioFormat f = new WLAudioFormat();
            // valueOf throws IllegalArgumentException if the sender used a codec or byte-order
            // name that the reader does not define.
            f.m_audioCodec = EAudioCodec.valueOf(in.readString());
            f.m_channelCount = in.readInt();
            f.m_sampleRate = in.readInt();
            f.m_bitsPerChannel = in.readInt();
            f.m_framePerPacket = in.readInt();
            f.m_bytesPerFrame = in.readInt();
            f.m_bytesPerPacket = in.readInt();
            f.m_byteOrder = EEndianness.valueOf(in.readString());
            // Any nonzero byte reads as true, matching the 1 written for a dummy format.
            f.m_isDummyFormat = in.readByte() != 0;
            f.m_additionalInfo = in.readString();
            return f;
        }

        @Override
        public WLAudioFormat[] newArray(int size) {
            return new WLAudioFormat[size];
        }
    };
}
