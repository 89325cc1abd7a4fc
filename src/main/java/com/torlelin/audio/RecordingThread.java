/*
 * Writes the recorder's capture line to a file in a format chosen by file extension: .mp3 goes
 * through `encodeMp3`, .flac through FLACFileWriter, and anything else is written as WAVE by
 * AudioSystem.write. The stream wraps `recorder.line`, so writing continues until `setStop` stops
 * and closes that line. The recorder's `stop` flag is false while this thread runs and true after
 * it ends.
 */
package com.torlelin.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.sourceforge.javaflacencoder.FLACFileWriter;

class RecordingThread extends Thread {
    final File file;
    final AudioRecorder recorder;

    RecordingThread(AudioRecorder recorder, String threadName, File file) {
        super(threadName);
        this.recorder = recorder;
        this.file = file;
    }

    @Override
    public void run() {
        recorder.stop = false;
        OutputStream outputStream = null;
        try {

            // Lower-casing first lets ".MP3" select MP3 output as well.
            if (file.getName().toLowerCase().endsWith(".mp3")) {
                outputStream = new FileOutputStream(file);
                recorder.encodeMp3(new AudioInputStream(recorder.line), outputStream);
                // The finally block still runs after this return and closes the stream again.
                return;
            }

            AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
            if (file.getName().toLowerCase().endsWith(".flac")) {
                fileType = FLACFileWriter.FLAC;
            }

            // Blocks, writing captured data to the file until the line's stream ends.
            AudioSystem.write(new AudioInputStream(recorder.line), fileType, file);

        } catch (Throwable ex) {
            AudioRecorder.log.error("Audio record was interrupted ", ex);

            // On failure the line is stopped and closed so the capture device is released.
            recorder.line.stop();
            recorder.line.close();
        } finally {
            // With `stop` true and the thread finishing, `isRecording` soon reports false.
            recorder.stop = true;

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    AudioRecorder.log.error("Audio record output stream error", e);
                }
            }
        }
    }
}
