/*
 * Streams audio from the player's input stream to its line in `BUFFER_SIZE` chunks until end of
 * stream or until the player's `stop` flag is seen before a read. However the loop ends, the
 * finally block marks the player stopped, drains and closes the line, and notifies listeners with
 * the file's name.
 */
package com.torlelin.audio;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.SourceDataLine;

class PlaybackThread extends Thread {
    final AudioInputStream stream;
    final SourceDataLine line;
    final File file;
    final AudioPlayer player;

    PlaybackThread(AudioPlayer player, String threadName, AudioInputStream stream, SourceDataLine line, File file) {
        super(threadName);
        this.player = player;
        this.stream = stream;
        this.line = line;
        this.file = file;
    }

    @Override
    public void run() {

        int nRead = 0;
        byte[] bytes = new byte[player.BUFFER_SIZE];
        try {
            while (nRead != -1) {
                if (player.stop) return;

                // Returns -1 at end of stream, which ends the loop; a zero-byte read writes
                // nothing.
                nRead = stream.read(bytes, 0, bytes.length);
                if (nRead >= 0) {


                    line.write(bytes, 0, nRead);
                }
            }
        } catch (Exception e) {
            AudioPlayer.log.warn("sample read/write error", e);
        } finally {
            player.stop = true;
            // Drain blocks until queued data has played, so audio already written still plays out
            // after a stop.
            line.drain();
            line.close();
            player.notifyListeners(file.getName());
        }
    }
}
