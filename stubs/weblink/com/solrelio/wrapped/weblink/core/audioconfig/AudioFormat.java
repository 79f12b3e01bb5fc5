// Stand-in for the WebLink SDK's audio format value class (not in the tree, served by no registry).
package com.solrelio.wrapped.weblink.core.audioconfig;

public class AudioFormat {
    protected EAudioCodec codec;
    protected int channelCount;
    protected int bitsPerSample;
    protected int sampleRate;
    protected int frameSize;
    protected int bytesPerSecond;
    protected int blockAlign;
    protected EEndianness endianness = EEndianness.LITTLE;
    protected boolean signed;
    protected String codecExtraData;

    protected AudioFormat() {
    }

    public AudioFormat(EAudioCodec codec, int channelCount, int bitsPerSample, int sampleRate, String codecExtraData) {
        this.codec = codec;
        this.channelCount = channelCount;
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.codecExtraData = codecExtraData;
        frameSize = channelCount * bitsPerSample / 8;
        blockAlign = frameSize;
        bytesPerSecond = frameSize * sampleRate;
        signed = bitsPerSample > 8;
    }

    /** CD-quality PCM, for streams that carry no audio of their own (focus holders). */
    public static AudioFormat getDefaultFormat() {
        return new AudioFormat(EAudioCodec.AC_PCM, 2, 16, 44100, "");
    }

    /** Same stream format: codec, channels, sample size and rate. */
    public boolean a(AudioFormat other) {
        return other != null && codec == other.codec && channelCount == other.channelCount
                && bitsPerSample == other.bitsPerSample && sampleRate == other.sampleRate;
    }

    public EAudioCodec getCodec() { return codec; }
    public int getChannelCount() { return channelCount; }
    public int getBitsPerSample() { return bitsPerSample; }
    public int getSampleRate() { return sampleRate; }
    public int getFrameSize() { return frameSize; }
    public int getBytesPerSecond() { return bytesPerSecond; }
    public int getBlockAlign() { return blockAlign; }
    public EEndianness getEndianness() { return endianness; }
    public boolean isSigned() { return signed; }
    public String getCodecExtraData() { return codecExtraData; }
}
