// Stand-in for the WebLink SDK's stream-to-channel mapping (not in the tree, served by no registry).
package com.solrelio.wrapped.weblink.core.audioconfig;

import java.util.List;

public class WLAudioChannelMapping {
    protected int streamId;
    protected AudioFormat audioFormat;
    protected EAudioOutputType outputType;
    protected List<Integer> channelMapping;

    public WLAudioChannelMapping(int streamId, AudioFormat audioFormat, EAudioOutputType outputType, List<Integer> channelMapping) {
        this.streamId = streamId;
        this.audioFormat = audioFormat;
        this.outputType = outputType;
        this.channelMapping = channelMapping;
    }

    public int getStreamId() { return streamId; }
    public AudioFormat getAudioFormat() { return audioFormat; }
    public EAudioOutputType getOutputType() { return outputType; }
    public List<Integer> getChannelMapping() { return channelMapping; }
}
