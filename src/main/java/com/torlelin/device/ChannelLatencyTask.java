/*
 * Measures one agent channel's latency and transfer rate on its own thread and stores a formatted
 * summary that getResult returns once run has finished. run times a version call, then four
 * test-data requests of 1,000,000 bytes each, and checks the shared progress monitor for
 * cancellation between steps. Only the task for channel 0 moves the monitor, from 0 to 4. A
 * cancelled run returns early and leaves result null.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.utils.ProgressMonitor2;

import java.util.concurrent.TimeUnit;

class ChannelLatencyTask extends Thread
{
    int channel                   = -1;
    AgentConnection agent         = null;
    ProgressMonitor2 progressMonitor = null;
    String result                 = null;
    
    public ChannelLatencyTask(AgentConnection agent, int channel, ProgressMonitor2 progressMonitor)
    {
	this.agent      = agent;
	this.channel    = channel;
	this.progressMonitor = progressMonitor;
    }

    @Override
    public void run()
    {
	// first lets measure ping.
	long t1 = System.nanoTime();
	agent.getService().getVersion();
	long t2 = System.nanoTime();
	// Half of the version call's round trip is used as the one-way latency.
	long rt = (t2 - t1) / 2;

	// now lets check 4MB starting from zero. This test can be a bit too long causing timeouts, so we check between 
	// transfers if we should stop.
	long bytes = 0;
	
	if (channel == 0)
	    progressMonitor.setProgress(0);
	
	if (progressMonitor.isCanceled())
	    return;
	
	bytes += agent.getService().sendTestData(1000*1000).length;
	
	if (channel == 0)
	    progressMonitor.setProgress(1);
	
	if (progressMonitor.isCanceled())
	    return;
	
	bytes += agent.getService().sendTestData(1000*1000).length;

	if (channel == 0)
	    progressMonitor.setProgress(2);
	
	if (progressMonitor.isCanceled())
	    return;

	bytes += agent.getService().sendTestData(1000*1000).length;

	if (channel == 0)
	    progressMonitor.setProgress(3);
	
	if (progressMonitor.isCanceled())
	    return;

	bytes += agent.getService().sendTestData(1000*1000).length;
	long t3 = System.nanoTime();
	// The transfer time is the time elapsed since the ping ended, less seven one-way latency
	// values.
	long bw = t3 - (t2 + rt*7);
	
	// report results
	if (channel == 0)
	    progressMonitor.setProgress(4);	

	if (progressMonitor.isCanceled())
	    return;
	
	long ms_rt = TimeUnit.NANOSECONDS.toMillis(rt);
	
	long bw_sec = TimeUnit.NANOSECONDS.toSeconds(bw);
	// toSeconds truncates, so a transfer under one second gives 0 and the raw byte count becomes
	// the rate. For example, 4,000,000 bytes over 2.5 s gives 4,000,000 / 2 = 2,000,000, which is
	// then 2,000 KB/sec.
	if (bw_sec == 0)
	    bw_sec = bytes;
	else
	    bw_sec = bytes / bw_sec;
	
	bw_sec /= 1000;  // KB
	
	result = String.format("Channel: %d latency: %d ms, bandwidth: %d KB/sec.", channel, ms_rt, bw_sec);
    }
    
    public String getResult()
    {
	return result;
    }
}
