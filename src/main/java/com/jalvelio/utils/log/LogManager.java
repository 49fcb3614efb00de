/*
 * getLogger ignores its argument and returns a new Logger; the LogManager method returns null.
 */
package com.jalvelio.utils.log;

public class LogManager extends Logger {
	public String logClass = "";
	public static Logger getLogger(Object object) {
		final Logger logger = new Logger();
		return logger;
	}
	public LogManager LogManager() {
		return null;
	}
}
