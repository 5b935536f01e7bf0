package com.a.a.log;

/**
 * Simple logging interface with info and debug levels.
 */
public interface Logger {
	/**
	 * Every method may drop the message when logging is disabled.
	 */
	public void info(String msg);
	public void info(String msg, Throwable t);
	public void info(String msg, Object... args);

	public void debug(String msg);
	public void debug(String msg, Throwable t);
	public void debug(String msg, Object... args);
}
