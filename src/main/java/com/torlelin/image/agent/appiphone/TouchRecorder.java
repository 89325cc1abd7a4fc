/*
 * Singleton that records touch down, move and up events and replays them on an AbstractIPhoneAgent
 * with the same timing. Each event stores its millisecond offset from the first recorded touch.
 * Recording appends to an in-memory list, which saveToFile writes out one record per line. Replay
 * uses either that list or records parsed back from a file. startRecording clears the list, and
 * the next touch restarts the clock.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.image.agent.iphone.AbstractIPhoneAgent;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TouchRecorder {
    private static TouchRecorder instance = new TouchRecorder();
    public static TouchRecorder getInstance() {
        return instance;
    }
    
    private ArrayList<TimedTouchRecord> events = new ArrayList<TimedTouchRecord>();
    /**
     * Wall-clock time of the first touch in the current list; -1 until a touch is recorded.
     */
    private long startTime = -1;
    
    private TouchRecorder() {}
    
    public void startRecording() {
        events = new ArrayList<TimedTouchRecord>();
    }
    
    public void recordTouch(TouchType action, Point position) {
        TimedTouchRecord record = new TimedTouchRecord();
        record.position = position;
        record.action = action;
        // The first touch in an empty list sets the clock, so timestamps are offsets from it: a
        // touch 250 ms later gets timestamp 250.
        if (events.size()==0) {
            startTime = System.currentTimeMillis();
            record.timestamp = 0;
        } else {
            record.timestamp = System.currentTimeMillis() - startTime;
        }
        events.add(record);
        // Keeps at most 10000 records by dropping the oldest; kept records retain their offsets
        // from the original first touch.
        if (events.size()>10000) {
            events.remove(0);
        }
    }
    
    public void replay(File capturedTouchEvents, AbstractIPhoneAgent agent) throws IOException {
        
        ArrayList<TimedTouchRecord> events = null;
        
        if (capturedTouchEvents != null) {
            events = loadEvents(capturedTouchEvents);
        } else {
            events = this.events;
        }
        // Each event is due at its recorded offset from the start of replay. The loop sleeps only
        // when it is ahead: an event at 250 reached after 100 ms waits 150 ms, while a late event
        // fires at once.
        long runStartTime = System.currentTimeMillis();
        for (TimedTouchRecord event : events) {
            long now = System.currentTimeMillis() - runStartTime;
            long sleepTime = event.timestamp - now;
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // An interrupt only prints the stack trace, and replay carries on with the
                    // next event.
                    e.printStackTrace();
                }
            }
            System.out.println(event.toString());
            switch (event.action) {
                case TOUCH_DOWN: agent.onTouchBegin(event.position.x,event.position.y); break;
                case TOUCH_MOVE: agent.onTouchMove(event.position.x,event.position.y); break;
                case TOUCH_UP: agent.onTouchEnd(event.position.x,event.position.y); break;
            }
        }
    }
    
    public void saveToFile(File destination) throws IOException {
        FileWriter writer = new FileWriter(destination);
        for (TimedTouchRecord tr : events) {
            writer.write(tr.toString());
            writer.write("\n");
        }
        writer.close();
    }

    private static ArrayList<TimedTouchRecord> loadEvents(File capturedTouchEvents) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(capturedTouchEvents));
        ArrayList<TimedTouchRecord> replayedEvents = new ArrayList<TimedTouchRecord>();
        String line = null;
        while ((line = reader.readLine())!=null) {
            // Each line goes through TimedTouchRecord.parse; lines that yield null are skipped
            // rather than failing the load.
            TimedTouchRecord r = TimedTouchRecord.parse(line);
            if (r!=null) replayedEvents.add(r);
        }
        reader.close();
        return replayedEvents;
    }
}
