/*
 * Copies a process stream into an OutputBuffer until the stream ends or fails, polling so that it
 * does not block while the process is alive.
 */
package com.torlelin.utils;

import java.io.IOException;
import java.io.InputStream;

class StreamReader implements Runnable
{
    final InputStream stream;
    final OutputBuffer buffer;
    final Process streamProcess;
    final ProcessRunner owner;

    StreamReader(ProcessRunner owner, InputStream stream, OutputBuffer buffer, Process streamProcess)
    {
        this.owner = owner;
        this.stream = stream;
        this.buffer = buffer;
        this.streamProcess = streamProcess;
    }

    @Override
    public void run()
    {
        try
        {
            int bytesRead;

            do
            {
                bytesRead = -1;
                int bytesAvailable = stream.available();

                // Reads only what is available, without blocking; when nothing is available and
                // the process is alive, it sleeps 10 and loops again with a count of 0.
                if (bytesAvailable > 0)
                    bytesRead = buffer.readFrom(stream, bytesAvailable);
                else if (streamProcess.isAlive())
                {
                    ThreadWaits.sleep(10);
                    bytesRead = 0;
                }
                else 
                    bytesRead = buffer.readFrom(stream, 1);
            }
            while (bytesRead >= 0);
        }
        catch (IOException ex)
        {
            // the stream can no longer be read; stop reading
        }
    }
}
