/*
 * Socket subclass that wraps a screen-stream InputStream, so code that expects a socket can read
 * frames from the stream service. Writes go to a null stream and are discarded. Closing happens
 * once: it stops the remote stream under a 10-second alarm, closes the input, then releases the
 * service client in finally.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosScreenStreamService;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.output.NullOutputStream;

class ScreenStreamSocket extends Socket {
	final IosInjector owner;
	final IosScreenStreamService screenStream;
	final String streamId;

	ScreenStreamSocket(IosInjector owner, InputStream fromScreenStream, IosScreenStreamService screenStream, String streamId) {
		this.owner = owner;
		this.in = fromScreenStream;
		this.screenStream = screenStream;
		this.streamId = streamId;
	}

	@Override
	public OutputStream getOutputStream() {

		return new NullOutputStream();
	}

	final InputStream in;

	@Override
	public InputStream getInputStream() {
		return in;
	}

	private AtomicBoolean closed = new AtomicBoolean(false);

	@Override
	public void close() throws IOException {
		// compareAndSet makes any repeated or concurrent close call do nothing after the first.
		if (closed.compareAndSet(false, true)) {
			try {
				// The alarm bounds the stop call and the input close; it is cancelled only after
				// in.close returns.
				Future alarm = TaskExecutor.getInstance().setAlarm(1000 * 10); 
				try {
					screenStream.stopScreenStream(owner.deviceInfo.getSerialNumber(), streamId);
				} catch (Exception e) {
					IosInjector._log.debug("could not stop screen stream for" + owner.deviceInfo.toString());
				}
				in.close();
				alarm.cancel(false);
			} finally {
				AgentManagementClientFactory.closeClient(screenStream);
			}
		}
	};
}
