/*
 * Callback run on the playback thread once a file's playback ends.
 */
package com.torlelin.audio;

public interface PlaybackListener 
{
	void onPlaybackComplete (String filename);
}
