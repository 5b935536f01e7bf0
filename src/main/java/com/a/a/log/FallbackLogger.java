/*
 * Forwards log calls to a logger created lazily from LogManager's factory, or prints to System.out
 * when no factory is set. Every public method first returns at once if LogManager.enabled is
 * false. Messages go through format, which prefixes the thread name, fills {} placeholders, drops
 * line breaks from templates that take arguments and cuts the text to 512 characters. The
 * System.out path also gets a timestamp and the logger name, and prints any throwable's stack
 * trace.
 */
package com.a.a.log;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Logger implementation that uses {@link LogManager#factory} if not <code>null</code> and fallbacks to the System when
 * the {@link #delegate} is null.
 */
public class FallbackLogger implements Logger {

	private Logger delegate;
	private final String name;

	public FallbackLogger(String name) {
		this.name = name;
	}

	/**
	 * The factory is asked only while delegate is still null, so a factory set after the first
	 * call is picked up on a later call, and once a delegate exists it is kept.
	 */
	private Logger resolveDelegate() {
		if (delegate == null && LogManager.factory != null)
			delegate = LogManager.factory.getLogger(name);
		return delegate;
	}

	private String format(String prefix, String msg, Object... args) {
		StringBuilder sb = new StringBuilder();
		// The prefix is the logger name only on the System.out path, giving for example
		// "<date>:[Peer][main]text"; the delegate path gets just "[main]text".
		if (prefix != null) {
			sb.append(new Date());
			sb.append(":");
			sb.append("[").append(prefix).append("][");
		} else
			sb.append("[");
		sb.append(Thread.currentThread().getName()).append("]");
		if (args != null && args.length > 0)
			msg = String.format(msg.replaceAll(Pattern.quote("{}"), "%s").replaceAll("\r", "").replaceAll("\n", ""), args);
		sb.append(msg);
		// messages are cut to at most 512 characters
		if (sb.length() > 512)
			sb.delete(512, sb.length());
		return sb.toString();
	}

	@Override
	public void info(String msg) {
		info(msg, (Throwable) null);
	}

	@Override
	public void info(String msg, Throwable t) {
		if (!LogManager.enabled)
			return;
		Logger log = resolveDelegate();
		if (log != null) {
			msg = format(null, msg);
			if (t != null)
				log.info(msg, t);
			else
				log.info(msg);
		} else {
			msg = format(name, msg);
			System.out.println(msg);
			if (t != null)
				t.printStackTrace();
		}
	}

	@Override
	public void info(String msg, Object... args) {
		if (!LogManager.enabled)
			return;
		Logger log = resolveDelegate();
		if (log != null)
			log.info(format(null, msg, args), new Object[0]);
		else {
			msg = format(name, msg, args);
			System.out.println(msg);
		}
	}

	@Override
	public void debug(String msg) {
		debug(msg, (Throwable) null);
	}

	@Override
	public void debug(String msg, Throwable t) {
		if (!LogManager.enabled)
			return;
		Logger log = resolveDelegate();
		if (log != null) {
			msg = format(null, msg);
			if (t != null)
				log.debug(msg, t);
			else
				log.debug(msg);
		} else {
			msg = format(name, msg);
			System.out.println(msg);
			if (t != null)
				t.printStackTrace();
		}
	}

	@Override
	public void debug(String msg, Object... args) {
		if (!LogManager.enabled)
			return;
		Logger log = resolveDelegate();
		if (log != null)
			log.debug(format(null, msg, args), new Object[0]);
		else {
			msg = format(name, msg, args);
			System.out.println(msg);
		}
	}
}
