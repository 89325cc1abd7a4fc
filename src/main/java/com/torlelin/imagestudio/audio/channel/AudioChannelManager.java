/*
 * Singleton holding audio channel assignments per device serial in memory. At construction it
 * loads every ".audio.in" and ".audio.out" entry from PropertiesChannelStore, stripping the suffix
 * to recover the serial. A full assignment updates the map first, then the device's
 * audio-supported flag, then persists through the store. A serial has a channel when either its
 * input or its output is non-null.
 */
package com.torlelin.imagestudio.audio.channel;

import com.torlelin.audio.MixerUtils;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public enum AudioChannelManager {

    INSTANCE;

    private Logger log = Logger.getLogger(AudioChannelManager.class);

    private AudioChannelStore store;
    private Map<String, AudioChannel> channels = new HashMap<>();

    AudioChannelManager(){
        store = new PropertiesChannelStore();
        loadChannels();
    }

    /**
     * A key such as "ABC123.audio.in" sets the input of serial "ABC123". Keys with neither suffix
     * are ignored.
     */
    private void loadChannels() {
        Map<String, String> configMap = store.loadAll();
        for (Map.Entry<String,String> config : configMap.entrySet())
            if (config.getKey().endsWith(".audio.in"))
                setChannel(config.getKey().replace(".audio.in", ""), config.getValue(), true);
            else if (config.getKey().endsWith(".audio.out"))
                setChannel(config.getKey().replace(".audio.out", ""), config.getValue(), false);
    }

    /**
     * Creates the entry on first use and updates one side, so input and output can arrive in
     * separate calls.
     */
    private void setChannel(String serial, String channel, boolean audioIn) {
        AudioChannel ch = channels.get(serial);

        if (ch == null)
            ch = new AudioChannel();

        if (audioIn)
            ch.setInput(channel);
        else
            ch.setOutput(channel);

        channels.put(serial, ch);
    }

    /**
     * A null serial only logs a warning. The channel itself must be non-null. The map is updated
     * before updateDeviceAudio because that method reads hasChannel.
     */
    public void setDeviceChannel(String serial, AudioChannel channel){

        if (serial == null) {
            log.warn("Failed to set device channel");
            return;
        }

        setChannel(serial, channel.getInput(), true);
        setChannel(serial, channel.getOutput(), false);

        updateDeviceAudio(serial);

        saveChannel(serial, channel);
    }

    /**
     * Unknown serials are ignored. The entry stays in the map even when both sides become null,
     * and hasChannel then reports false.
     */
    public void clearChannel(String serial, boolean isAudioIn){
        AudioChannel ch = channels.get(serial);

        if (ch == null)
            return;

        if (isAudioIn)
            ch.setInput(null);
        else
            ch.setOutput(null);

        saveChannel(serial, ch);
    }

    public boolean hasChannel(String serial) {
        return !(getInputChannel(serial) == null && getOutputChannel(serial) == null);
    }

    private void saveChannel(String serial, AudioChannel channel) {
        store.save(serial, channel);
    }

    /**
     * Names come from the system mixers, not from saved assignments.
     */
    public List<String> getInputChannels() {
        return listChannels(true);
    }

    public List<String> getOutputChannels() {
        return listChannels(false);
    }

    private List<String> listChannels(boolean isAudioIn) {
        return Arrays.asList(MixerUtils.getMixerNames(isAudioIn));
    }

    /**
     * Returns null for a null serial or a serial with no entry.
     */
    public String getInputChannel(String serial) {
        if (serial == null || getChannel(serial) == null)
            return null;

        return getChannel(serial).getInput();
    }

    public String getOutputChannel(String serial) {
        if (serial == null || getChannel(serial) == null)
            return null;

        return getChannel(serial).getOutput();
    }

    public String getInLineName(String serial) {
        return getInputChannel(serial);
    }

    public String getOutLineName(String serial) {
        return getOutputChannel(serial);
    }

    /**
     * A device with an audio channel assigned is locked to it, the same state updateDeviceAudio sets.
     */
    public boolean isNativeModeEnabled(String serial) {
        return hasChannel(serial);
    }

    public AudioChannel getChannel(String serial) {
        return channels.get(serial);
    }

    /**
     * DeviceManager must know the serial, since the result is used without a null check. The
     * device's audio flag is set from hasChannel.
     */
    public void updateDeviceAudio(String serial) {
        Device device = DeviceManager.getInstance().getDeviceBySerial(serial);

        if (hasChannel(serial))
            device.setAudioSupported(true);
        else
            device.setAudioSupported(false);
    }
}
