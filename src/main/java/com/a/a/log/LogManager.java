package com.a.a.log;

import java.util.HashMap;
import java.util.Map;

/** Keeps the logging switch, the logger factory and the loggers created so far. */
public class LogManager {

	/**
	 * Whether logging is done. Disabled by default.
	 */
	public static boolean enabled = false;

	/**
	 * Factory that loggers use to create their delegates; may be null.
	 */
	protected static LoggerFactory factory = null;

	/**
	 * Loggers created so far, by simple class name.
	 */
	private static Map<String, Logger> loggers = new HashMap<>();

	/**
	 * Returns the Logger for the simple name of the given class, creating it on first use. If {@link #factory} is
	 * not defined the logger just logs into the System.out
	 */
	public static Logger getLogger(Class<?> type) {
		String name = type.getSimpleName();
		Logger log = loggers.get(name);
		if (log == null) {
			log = new FallbackLogger(name);
			loggers.put(name, log);
		}
		return log;
	}

	/**
	 * Enables the logging. Loggers check this switch before formatting or forwarding messages.
	 */
	public static void enable() {
		enabled = true;
	}

	/**
	 * Initializes the internal references to use the given logging system factory.
	 */
	public static void setFactory(LoggerFactory factoryToUse) {
		LogManager.factory = factoryToUse;
	}

	/**
	 * Disables the logging. All logs will be dropped. This method does not remove
	 * the logging system that was configured with {@link #setFactory(LoggerFactory)}
	 */
	public static void disable() {
		enabled = false;
	}
}
