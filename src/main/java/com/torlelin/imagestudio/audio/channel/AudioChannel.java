/*
 * Mutable holder for one device's audio input and output channel names. Either may be null,
 * meaning unassigned. AudioChannelManager keys these objects by device serial.
 */
package com.torlelin.imagestudio.audio.channel;

public class AudioChannel {
    private String audioInChannel = null;
    private String audioOutChannel = null;

    public AudioChannel() {
    }

    public AudioChannel(String audioIn, String audioOut) {
        this.audioInChannel = audioIn;
        this.audioOutChannel = audioOut;
    }

    public String getInput() {
        return audioInChannel;
    }

    public String getOutput() {
        return audioOutChannel;
    }

    public void setInput(String audioIn) {
        this.audioInChannel = audioIn;
    }

    public void setOutput(String audioOut) {
        this.audioOutChannel = audioOut;
    }
}
