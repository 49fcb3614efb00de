/*
 * Prints leveled log lines to standard output, each stamped with the current time, a level name,
 * and the calling class and method. The constructor reads logging.level.root once and maps it to
 * LOGGING_LEVEL_NUMBER. Every public method compares that number with its own level constant and
 * returns early when the threshold is lower. Otherwise it reads its caller from the current
 * thread's stack and builds the message text, colored with ANSI escapes for error, warn and debug.
 * It then hands the text to outputMessage, which formats and prints one line.
 */
package com.jalvelio.utils.log;

import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;

public class Logger
{
	// 0 = off
	// 1 = fatal
	// 2 = error
	// 3 = warn
	// 4 = info
	// 5 = debug
	// 6 = trace
	// 7 = all
	public int LOGGING_LEVEL_NUMBER = 4;
	/**
	 * Level constants compared against LOGGING_LEVEL_NUMBER, where a higher number means more
	 * verbose, so a message at level L prints only when the threshold is at least L. Example: a
	 * threshold of WARN (3) prints fatal (1), error (2) and warn (3) but drops info (4).
	 */
	public static int OFF = 0;
	public static int FATAL = 1;
	public static int ERROR = 2;
	public static int WARN = 3;
	public static int INFO = 4;
	public static int DEBUG = 5;
	public static int TRACE = 6;
	public static int ALL = 7;

	/**
	 * The threshold is read once, so changing logging.level.root later has no effect on an
	 * existing instance. env is already a StandardEnvironment here because field initializers run
	 * before the constructor body, whatever their place in the source.
	 */
	public Logger()
	{
		// A StandardEnvironment resolves this from JVM system properties and process environment
		// variables; if it is absent from both, the result is null and INFO is used.
		String LOGGING_LEVEL = env.getProperty("logging.level.root");
		if(LOGGING_LEVEL == null)
		{
			LOGGING_LEVEL = "INFO";
		}

		// Matching is exact and case-sensitive, so a value such as "debug" or "Info" matches no
		// case and leaves the default of 4 (INFO). Switching on a null String would throw, which
		// the fallback above prevents.
		switch(LOGGING_LEVEL)
		{
			case "ALL":
				LOGGING_LEVEL_NUMBER = 7;
				break;
			case "TRACE":
				LOGGING_LEVEL_NUMBER = 6;
				break;
			case "DEBUG":
				LOGGING_LEVEL_NUMBER = 5;
				break;
			case "INFO":
				LOGGING_LEVEL_NUMBER = 4;
				break;
			case "WARN":
				LOGGING_LEVEL_NUMBER = 3;
				break;
			case "ERROR":
				LOGGING_LEVEL_NUMBER = 2;
				break;
			case "FATAL":
				LOGGING_LEVEL_NUMBER = 1;
				break;
			case "OFF":
				LOGGING_LEVEL_NUMBER = 0;
				break;
		}

		// Use default time zone by reference (Could have been modified).
		Calendar c = Calendar.getInstance();
		timezone = c.getTimeZone();
	}

	TimeZone timezone;
	/**
	 * Instances built with new, as LogManager.getLogger does, keep this StandardEnvironment, since
	 * Spring injects only into objects it manages.
	 */
	@Autowired private Environment env = new StandardEnvironment();

	/**
	 * Single sink for every level, writing "<time>  <LEVEL> -- [<class>] [<method>]: <message>"
	 * with System.out.println, so the output follows wherever standard output is redirected.
	 */
	private void outputMessage(Object message, Object callingType, Object className, Object methodName)
	{
		final String outputMessage = getDateTime() + "  " + callingType + " -- [" + className + "] [" + methodName + "]: " + message;
		System.out.println(outputMessage);
	}

	/**
	 * Each call repeats the zone capture before taking the current time, and leaves the JVM default
	 * zone as the application set it.
	 */
	private String getDateTime()
	{
		// Use default time zone by reference (Could have been modified).
		Calendar c = Calendar.getInstance();
		timezone = c.getTimeZone();

		// ZonedDateTime.toString gives ISO-8601 text with the offset and a bracketed zone id,
		// taken in the JVM default zone.
		return ZonedDateTime.now().toString();
	}

	public void fatal(Object message)
	{
		// FATAL
		if(LOGGING_LEVEL_NUMBER < FATAL) return;

		// Index 0 of the stack is getStackTrace itself and index 1 is fatal, so index 2 is the
		// code that called fatal. If fatal is wrapped in another helper, that helper is what gets
		// reported. Each of these four lines takes a fresh stack snapshot.
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
		final Object fileName = Thread.currentThread().getStackTrace()[2].getFileName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		// Only fatal appends the caller's source line and file, on a second line.
		// StackTraceElement gives a negative line number when line information is missing and a
		// null file name when the file is unknown, which prints as "null".
		final Object outputMessage = message + "\nline: " + lineNumber + " - file: " + fileName;

		outputMessage(outputMessage, "FATAL", className, methodName);
	}

	public void error(Object message)
	{
		// ERROR
		if(LOGGING_LEVEL_NUMBER < ERROR) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		// ANSI red (31) wraps just the message and is then reset. Terminals show it colored, but a
		// redirected file receives the escape characters as text.
		final Object outputMessage = "\u001b[0;31m" + message + "\u001b[0m";

		outputMessage(outputMessage, "ERROR", className, methodName);
	}

	/**
	 * Like error(Object), this turns the argument into text through string concatenation, which
	 * calls its toString.
	 */
	public void error(Exception message)
	{
		// ERROR
		if(LOGGING_LEVEL_NUMBER < ERROR) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;31m" + message + "\u001b[0m";

		outputMessage(outputMessage, "ERROR", className, methodName);
	}

	public void error(StackTraceElement[] message)
	{
		// ERROR
		if(LOGGING_LEVEL_NUMBER < ERROR) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;31m" + message + "\u001b[0m";

		outputMessage(outputMessage, "ERROR", className, methodName);
	}

	public void error(JSONObject message)
	{
		// ERROR
		if(LOGGING_LEVEL_NUMBER < ERROR) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;31m" + message + "\u001b[0m";

		outputMessage(outputMessage, "ERROR", className, methodName);
	}

	public void error(Object message, Object details)
	{
		// ERROR
		if(LOGGING_LEVEL_NUMBER < ERROR) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;31m" + message + "\u001b[0m";

		outputMessage(outputMessage, "ERROR", className, methodName);
	}

	public void error(Object message, Object details, Object more)
	{
		// ERROR
		if(LOGGING_LEVEL_NUMBER < ERROR) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;31m" + message + "\u001b[0m";

		outputMessage(outputMessage, "ERROR", className, methodName);
	}

	public void error(Object message, Object details, Object more, Object more2)
	{
		// ERROR
		if(LOGGING_LEVEL_NUMBER < ERROR) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;31m" + message + "\u001b[0m";

		outputMessage(outputMessage, "ERROR", className, methodName);
	}

	public void warn(Object message)
	{
		// WARN
		if(LOGGING_LEVEL_NUMBER < WARN) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		// Yellow (33) marks warnings; the same reset code ends the color after the message.
		final Object outputMessage = "\u001b[0;33m" + message + "\u001b[0m";

		outputMessage(outputMessage, "WARN", className, methodName);
	}

	public void warn(Object message, Object details)
	{
		// WARN
		if(LOGGING_LEVEL_NUMBER < WARN) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;33m" + message + "\u001b[0m";

		outputMessage(outputMessage, "WARN", className, methodName);
	}

	public void warn(Object message, Object details, Object more)
	{
		// WARN
		if(LOGGING_LEVEL_NUMBER < WARN) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;33m" + message + "\u001b[0m";

		outputMessage(outputMessage, "WARN", className, methodName);
	}

	public void warn(Object message, Object details, Object more, Object more2)
	{
		// WARN
		if(LOGGING_LEVEL_NUMBER < WARN) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;33m" + message + "\u001b[0m";

		outputMessage(outputMessage, "WARN", className, methodName);
	}

	public void warn(Object message, Object details, Object more, Object more2, Object more3)
	{
		// WARN
		if(LOGGING_LEVEL_NUMBER < WARN) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;33m" + message + "\u001b[0m";

		outputMessage(outputMessage, "WARN", className, methodName);
	}

	public void info(Object message)
	{
		// INFO
		if(LOGGING_LEVEL_NUMBER < INFO) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		// Info lines carry no color. The message becomes text only when outputMessage concatenates
		// it, so a null message prints as "null".
		final Object outputMessage = message;

		outputMessage(outputMessage, "INFO", className, methodName);
	}

	public void info(Object message, Object details)
	{
		// INFO
		if(LOGGING_LEVEL_NUMBER < INFO) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = message;

		outputMessage(outputMessage, "INFO", className, methodName);
	}

	public void info(Object message, Object details, Object more)
	{
		// INFO
		if(LOGGING_LEVEL_NUMBER < INFO) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = message;

		outputMessage(outputMessage, "INFO", className, methodName);
	}

	public void debug(Object message)
	{
		// DEBUG
		if(LOGGING_LEVEL_NUMBER < DEBUG) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		// Green (32) marks debug text. It prints only at threshold DEBUG, TRACE or ALL (5 and
		// above), so the default INFO hides it.
		final Object outputMessage = "\u001b[0;32m" + message + "\u001b[0m";

		outputMessage(outputMessage, "DEBUG", className, methodName);
	}

	public void debug(Object message, Object details)
	{
		// DEBUG
		if(LOGGING_LEVEL_NUMBER < DEBUG) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;32m" + message + "\u001b[0m";

		outputMessage(outputMessage, "DEBUG", className, methodName);
	}

	public void debug(Object message, Object details, Object more)
	{
		// DEBUG
		if(LOGGING_LEVEL_NUMBER < DEBUG) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;32m" + message + "\u001b[0m";

		outputMessage(outputMessage, "DEBUG", className, methodName);
	}

	public void debug(Object message, Object details, Object more, Object more2)
	{
		// DEBUG
		if(LOGGING_LEVEL_NUMBER < DEBUG) return;
		final Object className = Thread.currentThread().getStackTrace()[2].getClassName();
		final Object methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		final Object outputMessage = "\u001b[0;32m" + message + "\u001b[0m";

		outputMessage(outputMessage, "DEBUG", className, methodName);
	}
}
