package com.torlelin.logging;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * {@link AbstractLevelLogger} for one class, optionally in a named category. The enable/forbid
 * rules for the class, then the category, then its packages decide; else log4j's level does.
 */
class ClassLambdaLogger extends AbstractLevelLogger {
	private final Class<?> clazz;
	private final String category;
	private final Logger logger;

	ClassLambdaLogger(Class<?> clazz) {
		this(clazz, null);
	}

	private ClassLambdaLogger(Class<?> clazz, String category) {
		this.clazz = clazz;
		this.category = category;
		// A category names the log4j logger; without one the class name does.
		this.logger = Logger.getLogger(category == null ? clazz.getName() : category);
	}

	@Override
	public AbstractLevelLogger withName(String name) {
		return new ClassLambdaLogger(clazz, name);
	}

	@Override
	protected boolean isLevelEnabled(int level) {
		// Class rules may name the Class object or its name, so both are looked up.
		Set<Object> classes = new HashSet<>();
		classes.add(clazz);
		classes.add(clazz.getName());
		Set<Object> categories = new HashSet<>();
		if (category != null)
			categories.add(category);
		Set<Object> packages = new HashSet<>();
		String name = clazz.getName();
		// Every enclosing package: "a.b.C" gives "a.b" and "a". A class in the default package
		// gives none.
		for (int i = name.lastIndexOf('.'); i > 0; i = name.lastIndexOf('.', i - 1))
			packages.add(name.substring(0, i));
		// The first set that decides wins: class rules over category rules over package rules.
		for (LoggingDecision d : new LoggingDecision[] { resolveLogging(enabledClasses, forbiddenClasses, classes),
				resolveLogging(enabledCategories, forbiddenCategories, categories),
				resolveLogging(enabledPackages, forbiddenPackages, packages) }) {
			if (d != LoggingDecision.LOGGING_DONT_KNOW)
				return d == LoggingDecision.LOGGING_ENABLED;
		}
		// TRACE is asked as DEBUG. A level number log4j does not know falls back to DEBUG.
		return logger.isEnabledFor(Level.toLevel(level == Level.TRACE_INT ? Level.DEBUG_INT : level, Level.DEBUG));
	}

	@Override
	protected Logger delegate() {
		return logger;
	}
}
