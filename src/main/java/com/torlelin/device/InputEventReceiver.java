/*
 * Receives shell output in chunks and buffers timestamped lines that start with /dev/input/. The
 * first such line fixes the filter to its first space-separated token. Lines from that source are
 * kept until a line from another source arrives. That line clears the buffer, restarts the clock,
 * and from then on only non-filter lines are collected.
 */
package com.torlelin.device;

import com.android.ddmlib.IShellOutputReceiver;

public class InputEventReceiver implements IShellOutputReceiver
{
	StringBuffer output = new StringBuffer();
	boolean flushed = false;
	boolean cancelled = false;
	long startTime = -1;
	String filter = null;
	boolean logAll = false;
	boolean collecting = false;
	String partial = "";

	public InputEventReceiver(boolean logAll)
	{
		this.logAll = logAll;
	}

	@Override
	public void addOutput(byte[] theData, int theOffset, int theLength)
	{
		// Text after the last newline waits in partial for the next chunk. A chunk with no newline
		// yields only an empty line, which is skipped.
		String data = partial + new String(theData, theOffset, theLength);
		int lastNewline = data.lastIndexOf('\n');
		partial = data.substring(lastNewline + 1);
		String[] lines = data.substring(0, lastNewline + 1).split("\n");

		for (String line : lines)
		{
			if (!line.startsWith("/dev/input/"))
				continue;

			if (filter == null)
				filter = line.split(" ")[0];

			else if (!line.startsWith(filter))	
			{
				if (!collecting)
				{
					output = new StringBuffer();
					startTime = System.currentTimeMillis();
					collecting = true;
				}

			} else
			{
				if (collecting)
					continue;
			}
			if (startTime == -1)
				startTime = System.currentTimeMillis();

			// Each entry is the elapsed milliseconds, then "::", then the line, e.g.
			// "120::/dev/input/event2: ...".
			output.append((System.currentTimeMillis() - startTime) + "::" + line + "\n");
		}
	}

	@Override
	public void flush()
	{
		// Feeding a newline pushes any unterminated last line through addOutput.
		if (partial.length() > 0)
			addOutput("\n".getBytes(), 0, 1);
		flushed = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	public String getBuffer()
	{
		return output.toString();
	}
}
