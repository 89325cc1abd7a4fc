/*
 * Wraps the socket to minicap's config server and runs one request/reply exchange at a time over
 * its data streams. sendTask passes the streams and this object to a MessageExchanger under the
 * shared stream lock. The exchanger writes its request, then calls back into readHeader or isValid
 * to decode the reply. The connection lives once: after disconnect runs, from close, a failed
 * setup or a failed exchange, the closed flag stays set and sendTask refuses further work. Each
 * reply starts with a type byte, and a status reply carries a code byte, a length byte and that
 * many message bytes.
 */
package com.torlelin.device.android.minicap;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import com.torlelin.utils.StringHelper;
import com.torlelin.utils.concurrent.Poller;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

class ConfigServerConnection implements HeaderReader, Poller, Closeable {
	/**
	 * The caller supplies this lock, so exchanges on these streams are serialized with any other
	 * code that holds the same object.
	 */
	private final Object lock;
	private final MinicapConnection device;
	/**
	 * Only disconnect sets this flag, and its compare-and-set lets the streams and socket be
	 * closed at most once even when several threads call it.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	
	private Socket socket;
	private DataOutputStream out;
	private DataInputStream in;
	
	public ConfigServerConnection(MinicapConnection device, Object streamSyncLock) {
		this.lock = streamSyncLock;
		this.device = device;
		this.socket = device.getSocket();
		// With no socket, or when opening either stream throws, the constructor falls through to
		// disconnect and leaves a connection that reports not running.
		if (socket != null)
			try {
				out = new DataOutputStream(socket.getOutputStream());
				in = new DataInputStream(socket.getInputStream());
				return;
			} catch (UnknownHostException e) {
				MinicapClient.log.warnLazy(() -> "Could not reach :" + device, e);
			} catch (IOException e) {
				MinicapClient.log.warnLazy(() -> "Could not open streams for communicating with :" + device, e);
			} catch (Throwable t) {
				MinicapClient.log.warnLazy(() -> "An unknown error while opening streams for communicating with :" + device, t);
			} 
		
		disconnect();
	}
	
	public boolean isRunning() {
		return !closed.get();
	}
		
	@Override
	public void disconnect() {
		if (closed.compareAndSet(false, true)) {			
			in = StringHelper.closeQuietly(in, MinicapClient.log);
			out = StringHelper.closeQuietly(out, MinicapClient.log);
			socket = StringHelper.closeQuietly(socket, MinicapClient.log);
		}
	}

	@Override
	public void close() {
		disconnect();		
	}
	
	
	public boolean sendTask(MessageExchanger task, Supplier<String> description) {
		// This check runs before the lock is taken, so a task sent to a closed connection returns
		// false without waiting.
		if (!isRunning())
			return false;
		
		synchronized (lock) {
			boolean ok = false;
			// Any throwable from the exchanger, including IO errors rethrown through SneakyThrows,
			// is logged and counted as failure.
			try {
				ok = task.exchange(out, in, this);
			} catch (Throwable t) {
				MinicapClient.log.warnLazy(() -> "Execution of task '" + description.get() + "' has caused an error", t);
			}
			
			if (ok)
				return ok;
			
			// a failed exchange leaves the stream in an unknown state
			disconnect();
			return false;
		}
	}
	
	@Override
	public Triple<JpegScreenshot, Long, ErrorCode> readHeader(DataInputStream in, BufferReader valueReader){
		try {
			// The first byte picks the decoding. A data reply goes to readDat and a list reply to
			// readList. Any other byte is read as a status reply, which returns a null screenshot,
			// -1 and the decoded code.
			int responseType = in.read();
			if (responseType == MessageType.MSG_RESPONSE_DATA.getType()) {
				Pair<JpegScreenshot, Long> headerBuffer = valueReader.readDat(in);
				return Triple.of(headerBuffer.getLeft(), headerBuffer.getRight(), null);
			}
			else if (responseType == MessageType.MSG_RESPONSE_LIST_START.getType()) {
				Pair<JpegScreenshot, Long> headerBuffer = valueReader.readList(in);
				return Triple.of(headerBuffer.getLeft(), headerBuffer.getRight(), null);
			}
			else {
				// E_NOT_GIVEN stays as the result if readStatusCode fails before it stores a code.
				MutableObject<ErrorCode> valueBuffer = new MutableObject<ErrorCode>(ErrorCode.E_NOT_GIVEN);
				readStatusCode(in, valueBuffer);
				return Triple.of(null, -1L, valueBuffer.getValue());
			}
		}
		catch(IOException e) {
			MinicapClient.log.warnLazy(() -> "Could not fully read a response from minicap's config-server (" + device + ')', e);
			// An IO failure gives E_EXCEPITON_IN_READING, so callers can tell it apart from a
			// status the server reported.
			return Triple.of(null, -1L, ErrorCode.E_EXCEPITON_IN_READING);
		}		
	}

	/**
	 * Used for requests whose only reply is a status. It returns true only for a status reply
	 * whose code is E_NO_ERROR or E_NOT_MODIFIED. Any other reply type is logged, returns false
	 * and leaves the rest of that reply unread.
	 */
	@Override
	public boolean isValid(DataInputStream in) {
		try {
			int responseType = in.read();
			if (responseType == MessageType.MSG_RESPONSE_STATUS.getType())
				return readStatusCode(in, new MutableObject<ErrorCode>());

			else
				MinicapClient.log.errorLazy(() -> "Unexpected response from minicap's config-server (" + device + "): " + MessageType.nameOf(responseType));
		} catch (IOException e) {
			MinicapClient.log.errorLazy(() -> "Could not fully read a response from minicap's config-server (" + device + ')');
		}
		return false;
	}

	/**
	 * Reads the code byte and the message-length byte, stores the decoded code in status, then
	 * consumes any message bytes so the stream sits at the next reply. The length is one unsigned
	 * byte, so a message holds at most 255 bytes. For example, bytes 1,0 decode to E_NOT_MODIFIED
	 * with no message and return true.
	 */
	private boolean readStatusCode(DataInputStream in, MutableObject<ErrorCode> status) {
		try {
			int statusCode = in.read();
			int errStatusMessageLen = in.read();
			status.setValue(ErrorCode.fromCode(statusCode));
			// On success the error message bytes, if any, are read and discarded.
			if (status.getValue() == ErrorCode.E_NO_ERROR || status.getValue() == ErrorCode.E_NOT_MODIFIED) {
				if (errStatusMessageLen > 0)
					in.readFully(new byte[errStatusMessageLen]);
				return true;
			}

			if (errStatusMessageLen > 0) {
				byte errorMessageBuff[] = new byte[errStatusMessageLen];
				in.readFully(errorMessageBuff);
				// The message bytes are decoded with the platform's default charset.
				MinicapClient.log.errorLazy(() -> "minicap's config-server (" + device + ") failed with error code=" + status.getValue() + ": " + new String(errorMessageBuff));
			}
			else
				MinicapClient.log.errorLazy(() -> "minicap's config-server (" + device + ") failed with error code=" + status.getValue() + " without returning a descriptive message");
			
		} catch (IOException e) {
			MinicapClient.log.errorLazy(() -> "Could not fully read a response from minicap's config-server (" + device + ')');
		}
		return false;
	}
	
}
