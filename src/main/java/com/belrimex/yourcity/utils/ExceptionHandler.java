/*
 * Writes the stack trace of any uncaught throwable to a timestamped log file in the given
 * directory, then hands the same thread and throwable to the handler it wraps. That wrapped
 * handler is fixed at construction and may be null, in which case the trace goes to standard error
 * instead.
 */
package com.belrimex.yourcity.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String FILE = "crash_";
	private static final String EXT = ".log";
	
	private final File path;
	private final Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	public ExceptionHandler (File path, Thread.UncaughtExceptionHandler defaultExceptionHandler) {
		this.path = path;
		this.defaultExceptionHandler = defaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The second-resolution timestamp makes the file name crash_, then date, underscore, time,
		// then .log.
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (!path.exists())
			path.mkdirs();
		final File file = new File(path, FILE + timestamp + EXT);
		try {
			final BufferedWriter bw = new BufferedWriter(new FileWriter (file));
			// The trace is rendered into memory first and written in one call; an IOException is
			// only printed, so delegation below still runs.
			Writer stacktrace = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stacktrace);
			e.printStackTrace(printWriter);
			bw.write(stacktrace.toString());
			bw.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Runs whether or not the file was written, so the wrapped handler sees every crash.
		if (defaultExceptionHandler != null)
			defaultExceptionHandler.uncaughtException(t, e);
		else
			e.printStackTrace();
	}

}
