/*
 * Sends JSON commands to an on-device instrumentation over a socket and turns each one-line JSON
 * reply into a result or an exception. Public methods build a Command and pass it to execute,
 * which calls sendCommand with the configured timeout plus 300. An IOException there marks the
 * control disconnected. sendCommand writes the command and reads its reply under one lock, with
 * the read on a pooled thread; if no reply arrives in time it closes the socket and marks the
 * control disconnected. Subclasses must set socket and call initStreams before any command.
 * Element lookups wrap returned ObjInfo entries in WebElements whose actions send further commands
 * with the same locator and index.
 */
package com.torlelin.device.android.instrumentation;

import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.level.LevelSetter;
import com.torlelin.utils.ResumeTarget;
import com.torlelin.utils.StringHolder;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public abstract class InstrumentationControl {

	protected Socket socket = null;
	protected BufferedReader reader = null;
	protected BufferedWriter writer = null;
	private ExecutorService executor = null;
	protected static Logger _log = Logger.getLogger(InstrumentationControl.class);
	/**
	 * Held across each write and its matching read so replies from concurrent callers cannot
	 * interleave; the lock is non-fair.
	 */
	private Lock lock = new ReentrantLock(false);
	protected int timeout;
	protected boolean connected = false;

	/**
	 * Needs socket already set, as subclasses do before any command; both directions use UTF-8 so
	 * JSON text round-trips unchanged.
	 */
	protected void initStreams() throws IOException {
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
	}

	/**
	 * Adds "extended" as the only parameter when asked; returns null when the parsed reply is
	 * null.
	 */
	public String getDump(boolean isExtended) {
		Command command = new Command();
		command.setCommand("dump");
		if (isExtended)
			command.setParameters(new String[] { "extended" });
		Result result = execute(command);
		return result != null ? result.getMessage() : null;
	}

	/**
	 * The timeout and gesture travel in the Command's w and h fields. Any exception, including an
	 * InternalException raised by sendCommand for a false-status reply, becomes an OperationResult
	 * carrying the exception message with its error flag true.
	 */
	public OperationResult performOperation(String id, int x, int y, int timeout, int gesture, String operation,
			String... parameters) {
		Command command = new Command();
		command.setCommand("operation");
		command.setOperation(operation);
		command.setClassName(id);
		command.setX(x);
		command.setY(y);
		command.setW(timeout);
		command.setH(gesture);
		command.setParameters(parameters);
		try {
			Result result = execute(command);
			return new OperationResult(result.getMessage(), false);
		} catch (Exception e) {
			return new OperationResult(e.getMessage(), true);
		}
	}

	/**
	 * The reader gets 300 more than the configured timeout, e.g. a timeout of 5000 gives a wait of
	 * 5300.
	 */
	private Result execute(Command command) {
		try {
			// writeLine rethrows IOException unchecked; this lets the catch below compile
			if (false)
				throw (IOException) null;
			return sendCommand(command, timeout + 300);
		} catch (IOException e) {
			markDisconnected();
			throw new InternalException(e, "Unable to read write ", InternalException.OPERATION_FAILURE);
		}
	}

	protected Result sendCommand(Command command, int socketTimeout) {
		if (command == null)
			throw new InternalException(null, "Cannot send null command", InternalException.INTERNAL_ERROR);
		String json = new Gson().toJson(command);
		final StringHolder holder = new StringHolder();
		_log.debug("write json: " + json);

		// Taken only after serializing, so Gson work never blocks other callers.
		lock.lock();
		try {

			writeLine(json);

			// Made lazily on first send and reused for later commands and for cancel tasks.
			if (executor == null)
				executor = Executors.newCachedThreadPool();

			ResumeTarget rt = new ResumeTarget();
			final AtomicBoolean running = new AtomicBoolean(true);
			// The read runs on a pooled thread so this thread can stop waiting after
			// socketTimeout; a received line is left in holder for parsing below.
			final Future<?> task = executor.submit(new Runnable() {
				public void run() {
					LevelSetter levelSetter = new LevelSetter(_log, Level.DEBUG);
					levelSetter.apply();
					try {
						String responseString = readLine();
						holder.set(responseString);
					} catch (IOException e) {
						_log.warn("instrumentation reader exception - " + e.getMessage());
						markDisconnected();
					} finally {
						try {
							// running is cleared before resume, on success and on failure alike,
							// so the waiter never sees a finished reader as still blocked.
							running.set(false);
							rt.resume();
						} catch (Throwable e) {

						}
					}
				}
			});
			try {
				rt.waitFor(socketTimeout);
			} catch (InterruptedException e) {
				_log.error("instrumentation read/write exception", e);
			}
			// the reader is still blocked after the wait, so close the socket to end the read and
			// cancel it
			if (running.get()) {
				close();
				markDisconnected();
				// Cancelling with interrupt stops the reader task if it is still running after the
				// socket was closed.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						task.cancel(true);
					}
				});
			}
		} finally {
			// Released in finally so an exception from writeLine cannot leave the lock held.
			lock.unlock();
		}

		String str = holder.toString();
		_log.debug("read result: " + str);
		// Parsing happens after the lock is released. A reply with false status becomes an
		// InternalException with the device's message and cause type; a null parse result is
		// returned as null.
		Result result = new Gson().fromJson(str, Result.class);
		if (result != null && !result.isStatus())
			throw new InternalException(null, result.getMessage(), result.getCauseType());
		return result;
	}

	/**
	 * Blocks until a full line arrives and returns null at end of stream.
	 */
	protected String readLine() throws IOException {
		return reader.readLine();
	}

	/**
	 * Each command is one JSON line ended by a newline and flushed so the device receives it at
	 * once; IOException escapes unchecked through SneakyThrows.
	 */
	@SneakyThrows
	protected void writeLine(String s) {
		writer.write(s + '\n');
		writer.flush();
	}

	protected void markDisconnected() {
		connected = false;
	}

	/**
	 * Closing the socket also closes its streams and makes a blocked readLine fail; errors from
	 * close are ignored.
	 */
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {

		}
	}

	public abstract boolean isConnected();

	public abstract boolean isService();

	/**
	 * The locator value and index are sent as the two parameters, while the command's own index
	 * field is 0.
	 */
	public Result makeVisible(String locatorType, String locatorValue, int index) {
		Command command = new Command();
		command.setCommand("makevisable");
		command.setElementLocator(locatorType);
		command.setIndex(0);
		command.setParameters(new String[] { locatorValue, Integer.toString(index) });
		return execute(command);
	}

	/**
	 * The reply message is returned; a reply with false status ends in an InternalException.
	 */
	public String callReflection(String path, int index, String parameter) {
		Command command = new Command();
		command.setCommand("callreflection");
		command.setElementLocator(path);
		command.setIndex(index);
		command.setParameters(new String[] { parameter });
		Result result = execute(command);
		if (!result.isStatus())
			throw new InternalException(null, "Element reflection fail", InternalException.OPERATION_FAILURE);
		return result.getMessage();
	}

	/**
	 * Bypasses execute and waits a fixed 1000, so errors are logged rather than thrown. No
	 * successful reply gives -1 and a non-numeric message gives 0, while a message of " 2.5 "
	 * gives 2.5 after trimming.
	 */
	public double getInstrumentationVersion() {
		Command command = new Command();
		command.setCommand("getinstrumentationversion");
		Result result = null;

		try {
			result = sendCommand(command, 1000);
		} catch (Exception e) {
			_log.warn("Can not get Instrumentation Version from the device", e);
		}

		if (result != null && result.isStatus()) {
			String message = result.getMessage();
			double version = 0;
			try {
				version = Double.valueOf(message.trim());
				_log.debug("Instrumentation version = " + version);
			} catch (NumberFormatException e) {
				_log.warn("Instrumentation version NumberFormatException: " + e.getMessage());
			}

			return version;
		} else {
			_log.warn("Failed to get the instrumentation version ");
			return -1;
		}

	}

	public String getAttribute(String locatorType, String locatorValue, int index, String attributeName) {
		Command command = new Command();
		command.setCommand("attribute");
		// The locator is sent as type=value, e.g. "id" and "login" become "id=login".
		command.setElementLocator(locatorType + "=" + locatorValue);
		command.setParameters(new String[] { attributeName });
		command.setIndex(index);
		Result result = execute(command);
		return result.getMessage();
	}

	public void nativeClick(String locatorType, String locatorValue, int index) {
		Command command = new Command();
		command.setCommand("nativeclick");
		command.setElementLocator(locatorType + "=" + locatorValue);
		command.setIndex(index);
		execute(command);
	}

	public void sendKeys(String locatorType, String locatorValue, int index, String value) {
		Command command = new Command();
		command.setCommand("sendkeys");
		command.setElementLocator(locatorType + "=" + locatorValue);
		command.setParameters(new String[] { value });
		command.setIndex(index);
		execute(command);
	}

	public void setAppOrientation(boolean isLandscape) {
		Command command = new Command();
		command.setCommand("apporientation");
		command.setParameters(new String[] { isLandscape ? "landscape" : "portrait" });
		execute(command);
	}

	/**
	 * The locator pair class=android.view.View is sent as a null locator. Each wrapper's index is
	 * the object's position in this reply. Clicks, keys and attribute reads look the element up
	 * again by locator and that index, while state, text and geometry come from the reply
	 * snapshot.
	 */
	public List<Object> identifyElements(final String locatorType, final String locatorValue) {
		Command command = new Command();
		command.setCommand("identifyelements");
		command.setElementLocator(locatorType + "=" + locatorValue);
		if ("class".equals(locatorType) && "android.view.View".equals(locatorValue))
			command.setElementLocator(null);
		final Result result = execute(command);
		List<Object> list = new ArrayList<Object>();
		if (result.getObjects() != null) {
			for (int i = 0; i < result.getObjects().length; i++) {
				final int index = i;
				final ObjInfo info = result.getObjects()[i];
				list.add(new WebElement() {

					@Override
					public void submit() {

					}

					@Override
					public void sendKeys(CharSequence... keysToSend) {
						// Only the first key sequence is sent; null or empty input sends nothing.
						if (keysToSend != null && keysToSend.length > 0) {
							InstrumentationControl.this.sendKeys(locatorType, locatorValue, index,
									keysToSend[0].toString());
						}
					}

					@Override
					public boolean isSelected() {
						return info.isSelected();
					}

					@Override
					public boolean isEnabled() {
						return info.isEnabled();
					}

					@Override
					public boolean isDisplayed() {
						return info.isDispayed();
					}

					@Override
					public String getText() {
						return info.getText();
					}

					@Override
					public String getTagName() {
						return null;
					}

					@Override
					public Dimension getSize() {
						return new Dimension(info.getW(), info.getH());
					}

					@Override
					public org.openqa.selenium.Point getLocation() {
						return new Point(info.getX(), info.getY());
					}

					@Override
					public org.openqa.selenium.Rectangle getRect() {
						return new org.openqa.selenium.Rectangle(getLocation(), getSize());
					}

					@Override
					public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
						throw new UnsupportedOperationException("No element screenshots from the instrumentation");
					}

					@Override
					public String getCssValue(String propertyName) {
						return info.getId();
					}

					@Override
					public String getAttribute(String name) {
						return InstrumentationControl.this.getAttribute(locatorType, locatorValue, index, name);
					}

					@Override
					public List<WebElement> findElements(By by) {
						throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
					}

					@Override
					public WebElement findElement(By by) {
						throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
					}

					@Override
					public void click() {
						InstrumentationControl.this.nativeClick(locatorType, locatorValue, index);
					}

					@Override
					public void clear() {
						sendKeys("");
					}
				});
			}
		}
		return list;
	}

	/**
	 * Only the first returned object is wrapped, using the caller's index for later actions. A
	 * null reply or a missing or empty object list throws ELEMENT_IDENTIFICATION.
	 */
	public Object identifyElement(final String locatorType, final String locatorValue, final int index) {
		Command command = new Command();
		command.setCommand("identifyelement");
		command.setElementLocator(locatorType + "=" + locatorValue);
		command.setIndex(index);
		Result result = execute(command);

		if (result != null && result.getObjects() != null && result.getObjects().length != 0) {
			final ObjInfo info = result.getObjects()[0];
			return new WebElement() {

				@Override
				public void submit() {

				}

				@Override
				public void sendKeys(CharSequence... keysToSend) {
					if (keysToSend != null && keysToSend.length > 0) {
						InstrumentationControl.this.sendKeys(locatorType, locatorValue, index,
								keysToSend[0].toString());
					}
				}

				@Override
				public boolean isSelected() {
					return info.isSelected();
				}

				@Override
				public boolean isEnabled() {
					return info.isEnabled();
				}

				@Override
				public boolean isDisplayed() {
					return info.isDispayed();
				}

				@Override
				public String getText() {
					return info.getText();
				}

				@Override
				public String getTagName() {
					return null;
				}

				@Override
				public Dimension getSize() {
					return new Dimension(info.getW(), info.getH());
				}

				@Override
				public org.openqa.selenium.Point getLocation() {
					return new Point(info.getX(), info.getY());
				}

				@Override
				public org.openqa.selenium.Rectangle getRect() {
					return new org.openqa.selenium.Rectangle(getLocation(), getSize());
				}

				@Override
				public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
					throw new UnsupportedOperationException("No element screenshots from the instrumentation");
				}

				@Override
				public String getCssValue(String propertyName) {
					return info.getId();
				}

				@Override
				public String getAttribute(String name) {
					return InstrumentationControl.this.getAttribute(locatorType, locatorValue, index, name);
				}

				@Override
				public List<WebElement> findElements(By by) {
					throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
				}

				@Override
				public WebElement findElement(By by) {
					throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
				}

				@Override
				public void click() {
					InstrumentationControl.this.nativeClick(locatorType, locatorValue, index);
				}

				@Override
				public void clear() {
					sendKeys("");
				}
			};

		}

		throw new InternalException(null, "Cannot identify element", InternalException.ELEMENT_IDENTIFICATION);
	}

	/**
	 * The mode is the only parameter and the reply content is discarded.
	 */
	public void setSecurityMode(String mode) {
		Command command = new Command();
		command.setCommand("securityMode");
		command.setParameters(new String[] { mode });
		execute(command);

	}
}
