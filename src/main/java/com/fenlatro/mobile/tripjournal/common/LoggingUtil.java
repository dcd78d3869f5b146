package com.fenlatro.mobile.tripjournal.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;

/**
 * Logging for the whole application: the Android log, a log file of application messages and errors
 * in the Errors folder (sent with the feedback mail) and logging proxies for interfaces.
 */
public class LoggingUtil {

	private static final String TAG = "LoggingUtil";

	/**
	 * The file that application messages and errors are appended to.
	 */
	private static final String APPLICATION_LOG_FILE = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/TripJournal/Errors/ApplicationLog.txt";

	/**
	 * Logs a debug message.
	 */
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * Logs a debug message with an exception.
	 */
	public static void d(String tag, String message, Throwable ex) {
		Log.d(tag, message, ex);
	}

	/**
	 * Logs a verbose message.
	 */
	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	/**
	 * Logs an info message.
	 */
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	/**
	 * Logs a warning.
	 */
	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	/**
	 * Logs an error.
	 */
	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	/**
	 * Logs an error with its exception.
	 */
	public static void e(String tag, String message, Throwable ex) {
		Log.e(tag, message, ex);
	}

	/**
	 * Appends a message to the application log file.
	 */
	public static void logApplicationMessage(String message) {
		writeApplicationLog(message, null);
	}

	/**
	 * Appends an error with its stack trace to the application log file.
	 */
	public static void logApplicationError(Throwable ex) {
		Log.e(TAG, "Application error", ex);
		writeApplicationLog(String.valueOf(ex), ex);
	}

	private static void writeApplicationLog(String message, Throwable ex) {
		try {
			File file = new File(APPLICATION_LOG_FILE);
			file.getParentFile().mkdirs();
			PrintWriter writer = new PrintWriter(new FileWriter(file, true));
			writer.println(new Date() + " " + message);
			if (ex != null) {
				ex.printStackTrace(writer);
			}
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "Could not write the application log.", e);
		}
	}

	/**
	 * Returns a proxy of the given interface that logs every call and delegates it to the target.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getLoggingProxy(Class<T> type, final T target) {
		final String tag = type.getSimpleName();
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				d(tag, method.getName());
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException ex) {
					e(tag, method.getName() + " failed", ex.getCause());
					throw ex.getCause();
				}
			}
		});
	}
}
