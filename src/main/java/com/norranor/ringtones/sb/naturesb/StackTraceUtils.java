/*
 * Prints a throwable's full stack trace, causes included, into an in-memory writer and returns
 * that text.
 */
package com.norranor.ringtones.sb.naturesb;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a throwable's stack trace into text for the logs.
 */
public class StackTraceUtils {

	public static String getCustomStackTrace(Throwable throwable) {
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
