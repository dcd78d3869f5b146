/*
 * Writes each uncaught exception into its own file under TripJournal/Errors, then passes it on to
 * the default handler that was set before. register installs it by wrapping the current default
 * handler.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes every uncaught exception into a file of the Errors folder (sent with the feedback mail),
 * then hands it to the previous handler.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ErrorHandler";

	private static final String ERRORS_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TripJournal/Errors";

	private final Thread.UncaughtExceptionHandler previousHandler;

	private ErrorHandler(Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

	/**
	 * Installs the handler once.
	 */
	public static void register() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when an ErrorHandler is already the default keeps repeated calls from wrapping
		// it again, which would write each error twice.
		if (!(current instanceof ErrorHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File folder = new File(ERRORS_FOLDER);
			folder.mkdirs();
			// The current time in milliseconds gives each crash its own file name.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, "Error" + System.currentTimeMillis() + ".txt")));
			writer.println("Thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			// A failed write is only logged, so the previous handler still receives the exception.
			LoggingUtil.e(TAG, "Could not write the error file.", e);
		}
		// Null when no default handler was set before register.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
