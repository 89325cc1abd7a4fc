/*
 * Base logger that picks a backend factory and adds lazy and varargs helpers on top of the level
 * methods its subclasses implement. getLogger asks selectFactory, which returns an installed
 * factory or probes for log4j and slf4j and installs the one it finds. When neither or both are
 * present, it falls back to a fresh standard-output factory. setDefaultFactory2 replaces whatever
 * was chosen. The trace, debug and info helpers test the level before building text; the warn and
 * error helpers pass deferred message objects.
 */
package com.torlelin.logging;

import com.google.common.base.Joiner;

import java.util.function.Supplier;

public abstract class LambdaLogger implements LambdaLoggerApi {
	public static LambdaLogger getLogger(Class<?> clazz) {
		return selectFactory().createLogger(clazz);
	}

	/**
	 * Instantiates the class through its no-argument constructor and installs it over any earlier
	 * factory. If that fails, the stack trace goes to System.err and the current factory stays.
	 */
	public static void setDefaultFactory2(Class<? extends LambdaLoggerFactory> clazz) {
		try {
			setFactory(clazz.newInstance(), true);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	private static LambdaLoggerFactory factory = null;

	/**
	 * Synchronized so that concurrent first calls agree. Without overwrite, the new factory is
	 * kept only if none is set yet; either way, the factory now in place is returned.
	 */
	private static synchronized LambdaLoggerFactory setFactory(LambdaLoggerFactory newfactory, boolean overwrite) {
		final boolean aquired = factory == null;
		if (overwrite || aquired) {
			factory = newfactory;
		}
		return factory;
	}

	/**
	 * Loads the check class without initializing it, and its absence leads to null. The factory
	 * class is looked up by simple name in this package and must implement LambdaLoggerFactory.
	 */
	private static LambdaLoggerFactory loadFactory(String checkClass, String factoryClass) {
		try {
			if (Class.forName(checkClass, false, ClassLoader.getSystemClassLoader()) == null) {
				return null;
			}
			Class<?> clazz = Class.forName(LambdaLogger.class.getPackage().getName() + '.' + factoryClass);
			if ((clazz == null) || !LambdaLoggerFactory.class.isAssignableFrom(clazz)) {
				return null;
			}
			return (LambdaLoggerFactory) clazz.newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			// The checked logger class or the factory class is not available
			return null;
		}
	}

	private static LambdaLoggerFactory selectFactory() {
		if (factory != null) {
			return factory;
		}

		final String log4jFactory = "Log4jLoggerFactory";
		final String log4jLoggerFile = "org.apache.log4j.Logger";

		final String slf4jFactory = "Slf4jLambdaLoggerFactory";
		final String slf4jLoggerFile = "org.slf4j.Logger";

		LambdaLoggerFactory log4jFact = loadFactory(log4jLoggerFile, log4jFactory);
		LambdaLoggerFactory slf4jFact = loadFactory(slf4jLoggerFile, slf4jFactory);

		if (log4jFact == null) {
			// The standard-output factory is not stored here or when both backends are found, so
			// later calls probe again.
			return slf4jFact == null ? createDefaultFactory() : setFactory(slf4jFact, false);
		} else if (slf4jFact == null) {
			return setFactory(log4jFact, false);
		} else {
			final String name = LambdaLogger.class.getName();
			final LambdaLoggerFactory fact = createDefaultFactory();
			// Warns through the fallback logger, whose warn goes out on System.err.
			fact.createLogger(name).warnLazy(() -> "Both class " + log4jLoggerFile + " and class "
					+ slf4jLoggerFile + " are loaded, thus " + name
					+ " does not know which one should be used for logging. Please, explicitly call " + name
					+ ".setDefaultFactory(" + LambdaLoggerFactory.class.getName() + ')');

			return fact;
		}
	}

	private static LambdaLoggerFactory createDefaultFactory() {
		return new SystemOutLoggerFactory();
	}

	/**
	 * Checks the level before calling the supplier, so a disabled trace costs no message building.
	 */
	public void traceLazy(Supplier<? extends Object> messageSupplier) {
		if (isTraceEnabled()) {
			trace(messageSupplier.get());
		}
	}

	/**
	 * Parts are joined with no separator by Guava's Joiner, which throws NullPointerException on a
	 * null part.
	 */
	public void trace(Object... messages) {
		if (isTraceEnabled()) {
			trace(joinMessages(messages));
		}
	}

	public void debugLazy(Supplier<? extends Object> messageSupplier) {
		if (isDebugEnabled()) {
			debug(messageSupplier.get());
		}
	}

	public void debugLazy(Supplier<? extends Object> messageSupplier, Throwable t) {
		if (isDebugEnabled()) {
			debug(messageSupplier.get(), t);
		}
	}

	public void debug(Object... messages) {
		if (isDebugEnabled()) {
			debug(joinMessages(messages));
		}
	}

	public void info(Supplier<? extends Object> messageSupplier) {
		if (isInfoEnabled()) {
			info(messageSupplier.get());
		}
	}

	public void info(Throwable t, Object... messages) {
		if (isInfoEnabled()) {
			info(joinMessages(messages), t);
		}
	}

	/**
	 * No level check here: the supplier is wrapped in a LazyMessage, so it runs only if the
	 * backend turns the message into text.
	 */
	public void warnLazy(Supplier<? extends Object> messageSupplier) {
		warn(LambdaLogMessages.lazy(messageSupplier));
	}

	public void warnLazy(Supplier<? extends Object> messageSupplier, Throwable t) {
		warn(LambdaLogMessages.lazy(messageSupplier), t);
	}

	public void warn(Throwable t, Object... messages) {
		warn(LambdaLogMessages.join(messages), t);
	}

	public void errorLazy(Supplier<? extends Object> messageSupplier) {
		error(LambdaLogMessages.lazy(messageSupplier));
	}

	public void errorLazy(Supplier<? extends Object> messageSupplier, Throwable t) {
		error(LambdaLogMessages.lazy(messageSupplier), t);
	}

	/**
	 * Reports something that should not have happened, at error level.
	 */
	public void reportLazy(Supplier<? extends Object> messageSupplier) {
		errorLazy(messageSupplier);
	}

	/**
	 * The parts stay unjoined in a JoinedMessage until the backend formats them.
	 */
	public void error(Object... messages) {
		error(LambdaLogMessages.join(messages));
	}

	public void error(Throwable t, Object... messages) {
		error(LambdaLogMessages.join(messages), t);
	}

	private static String joinMessages(Object[] messages) {
		return Joiner.on("").join(messages);
	}
}
