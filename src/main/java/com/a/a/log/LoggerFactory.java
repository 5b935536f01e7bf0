package com.a.a.log;

/** Creates {@link Logger} instances by name. */
public interface LoggerFactory {

	/**
	 * Called at most until a non-null logger is returned for a name.
	 */
	public Logger getLogger(String name);
}
